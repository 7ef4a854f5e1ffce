/*
 * Reads the first sheet of an .xlsx workbook with Apache POI and builds an ImportResult from it.
 * The first row returned is the header: each caption is matched against the decoded strings table
 * to give that column index a numeric type, and unmatched captions become extra-field columns.
 * Every later non-empty row is read cell by cell according to its column type, which produces one
 * ImportRow plus Attribute and RecordTag entries for its comma-separated attribute cell. After all
 * rows are read, each row is linked to a parent row whose key, cut at its last '.', equals the
 * row's package name. The result and mappedCount fields are reset by each parseFile call, and the
 * helper methods read result.columnTypes, so they only work once the header has been parsed.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SpreadsheetParser {
	/**
	 * Result being built by the current parseFile call; getColumnType reads its columnTypes map.
	 */
	private ImportResult result;
	/**
	 * Number of unrecognised header captions that were given extra-field slots; slot i has column
	 * type 13 + i, and only slots below this count are copied into each row.
	 */
	int mappedCount = 0;
	/**
	 * Reads a text cell first and compares its lowercased value with strings[25]. If the text read
	 * succeeds but does not match, the result is false and the numeric value is never tried. If
	 * the text read throws, a numeric value above zero counts as true, e.g. 1.0 is true and 0 or
	 * -2 is false. A null cell fails both reads and yields false.
	 */
	private boolean isTrueCell(XSSFCell cell) {
		try {
			String value = cell.getRichStringCellValue().getString();
			return value.toLowerCase().equals(strings[25]);			
		} catch (Exception e) {
		}
		
		try {
			double value = cell.getNumericCellValue();
			return value > 0;			
		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * Returns -1 for a column index the header never mapped, and callers skip such columns.
	 */
	private int getColumnType(int columnIndex) {
		Integer type = result.columnTypes.get(columnIndex);
		if (type == null) {
			return -1;
		}

		return type.intValue();
	}

	/**
	 * Only the text of columns typed 0, 1, 3, 4 and 6 is concatenated, so a row whose only content
	 * is in other columns (key, flags, extra fields) counts as empty and is dropped.
	 */
	private boolean isRowEmpty(XSSFRow row) {
		StringBuffer sb = new StringBuffer();
		for (short column = 0; column < row.getLastCellNum(); column++) {
			XSSFCell cell = row.getCell(column);
			switch (getColumnType(column)) {
			case 0:
				try {
					sb.append(cellToString(cell));
				} catch (Exception e) {
				}
				break;

			case 1:
				try {
					sb.append(cellToString(cell));
				} catch (Exception e) {
				}
				break;

			case 3:
				try {
					sb.append(cellToString(cell));
				} catch (Exception e) {
				}
				break;
			
			case 4:
				try {
					sb.append(cellToString(cell));
				} catch (Exception e) {
				}
				break;
			
			case 6:
				try {
					sb.append(cellToString(cell));
				} catch (Exception e) {
				}
				break;
			
			default:
			}
		}

		return sb.toString().trim().length() <= 0;
	}

	/**
	 * Text is tried first, then the numeric value is truncated toward zero, so 12.7 gives "12". A
	 * null or unreadable cell falls through both catches to "".
	 */
	private String cellToString(XSSFCell cell) {
		String text = null;
		try {
			text = cell.getRichStringCellValue().getString();
		} catch (Exception e) {
			try {
				text = Long.toString((long) cell.getNumericCellValue());
			} catch (Exception e1) {
				text = "";
			}
		}
		
		return text;
	}
	
	/**
	 * Returns true when the part of className before its last '.' equals packageName, e.g. "a.b"
	 * for "a.b.c". With no dot, substring(0, -1) throws, and a null packageName throws too; both
	 * return false.
	 */
	private boolean isInPackage(String packageName, String className) {
		try {
			return packageName.equals(className.substring(0, className.lastIndexOf('.')));
		} catch (Exception e) {
		}
		
		return false;
	}
	/**
	 * Throws ImportException if the file can't be opened or if a typed cell (date, code, quantity,
	 * amount, key, group) can't be read. Each message embeds rowNum + 1.
	 */
	public ImportResult parseFile(String fileName) throws ImportException {
		this.result = new ImportResult();
		mappedCount = 0;
		XSSFWorkbook workbook;
		try {
			FileInputStream in = new FileInputStream(fileName);
			workbook = new XSSFWorkbook(in);
		} catch (IOException e) {
			throw new ImportException(e, strings[9]);
		}

		// Only the first sheet is read; any other sheets are ignored.
		XSSFSheet sheet = workbook.getSheetAt(0);

		// Attribute ids start at 1 and grow by one for each distinct attribute name in the whole
		// file.
		int attributeId = 1;
		// The empty-row and skipped-row paths continue before the increment at the end of the
		// loop, so rowNum counts the header plus kept rows, not sheet row indices.
		int rowNum = 0;
		// Sorted by key; a later row with the same key replaces the earlier one here but stays in
		// result.rows.
		TreeMap<String, ImportRow> rowsByKey = new TreeMap<String, ImportRow>();
		Iterator<?> itr = sheet.rowIterator();
		while (itr.hasNext()) {
			XSSFRow row = (XSSFRow) itr.next();
			boolean skipped = false;
			if (rowNum == 0) {
				// The header row assigns a column type to each caption; unknown captions become extra fields
				for (int i = 0; i < row.getLastCellNum(); i++) {
					XSSFCell cell = row.getCell(i);
					if (null == cell) {
						continue;
					}

					String value = cellToString(cell);
					if (value.equals(strings[14])) {
						result.columnTypes.put(i, 4);
						continue;
					}
					 
					if (value.equals(strings[20])) {
						result.columnTypes.put(i, 3);
						continue;
					}
					
					if (value.equals(strings[3])) {
						result.columnTypes.put(i, 1);
						continue;
					}
					
					if(value.equals(strings[24])) {
						result.columnTypes.put(i, 0);
						continue;
					}
					
					if (value.equals(strings[13])) {
						result.columnTypes.put(i, 2);
						continue;
					}
					
					if (value.equals(strings[7])) {
						result.columnTypes.put(i, 5);
						continue;
					}
					
					if (value.equals(strings[21])) {
						result.columnTypes.put(i, 6);
						continue;
					}
					
					if (value.equals(strings[19])) {
						result.columnTypes.put(i, 7);
						continue;
					}
					
					if (value.equals(strings[4])) {
						result.columnTypes.put(i, 8);
						continue;
					}
					
					if (value.equals(strings[10])) {
						result.columnTypes.put(i, 9);
						continue;
					}
					
					if (value.equals(strings[11])) {
						result.columnTypes.put(i, 10);
						continue;
					}
					
					if (value.equals(strings[12])) {
						result.columnTypes.put(i, 11);
						continue;
					}
					
					if (value.equals(strings[15])) {
						result.columnTypes.put(i, 12);
						continue;
					}
					
					if (value.equals(strings[0])) {
						result.columnTypes.put(i, 43);
						continue;
					}
					
					if (value.equals(strings[1])) {
						result.columnTypes.put(i, 44);
						continue;
					}
					
					// Once extraNames is full, further captions get no type and their columns are
					// ignored.
					if (mappedCount < result.extraNames.length) {
						result.columnTypes.put(i, 13 + mappedCount);
						result.extraNames[mappedCount] = value;
						++mappedCount;
					}
				}
			} else {
				String packageName = null, description = null;
				String attributes = null;
				Date date = null;
				Date secondDate = null;
				double price = 0.0;
				String group = null;
				int cents = 0;
				// Quantity defaults to 1 when the sheet has no quantity column or the cell is
				// missing.
				int count = 1;
				String[] properties = new String[30];
				// Extra-field slots start out as the default names, so a slot whose cell is absent
				// keeps its default. The copy needs defaultNames to hold at least 30 entries.
				System.arraycopy(ImportResult.defaultNames, 0, properties, 0, properties.length);
				// The key defaults to the row number and the level defaults to rowNum when their
				// columns are absent.
				String key = Integer.toString(rowNum);
				boolean parsingError = false;
				boolean parentFlag = false;
				boolean flagB = false, flagC = false;
				int level = rowNum;
				CodeList codes = null;
				if (isRowEmpty(row)) {
					continue;
				}			

				for (short column = 0; column < row.getLastCellNum(); column++) {
					XSSFCell cell = row.getCell(column);
					int columnType = getColumnType(column);
					// Unmapped columns and missing cells leave the defaults above in place.
					if (-1 == columnType || null == cell) {
						continue;
					}
					
					parsingError = false;
					switch (columnType) {
					case 4:
						try {
							packageName = cell.getRichStringCellValue().getString();   
						} catch (Exception e) {
							packageName = "";
						}				
						
						break;

					case 3:
						try {
							date = cell.getDateCellValue();
						} catch (Exception e) {
							// A non-date cell in a date column aborts the whole import rather than
							// skipping the row.
							throw new ImportException(e,
									strings[6] + Integer.toString(rowNum + 1) + strings[22]);
						}

						break;

					case 1:
						try {
							secondDate = cell.getDateCellValue();
						} catch (Exception e) {
							throw new ImportException(e,
									strings[8] + Integer.toString(rowNum + 1) + strings[22]);
						}

						break;

					case 9:
						String codesString = "";
						try {
							codesString = cell.getRichStringCellValue()
									.getString();
						} catch (Exception e) {
							try {
								// A numeric code cell becomes its Double text, and the trailing
								// strings[17] suffix is dropped by cutting two characters before
								// splitting.
								codesString = Double.toString(cell
										.getNumericCellValue());
								if (codesString.endsWith(strings[17])) {
									codesString = codesString
											.substring(0, codesString.length() - 2);
								}
							} catch (Exception e1) {
							}
						}

						// Splits on commas, trims each piece and parses it as an int, e.g. "3,
						// 5,7" gives codes 3, 5 and 7. Any piece that isn't an integer, including
						// the empty piece in "3,,5", throws. A blank cell leaves codes null.
						if (null != codesString && codesString.trim().length() > 0 && !codesString.equals("")) {
							codes = new CodeList();
							int start = 0;
							int comma = codesString.indexOf(',');
							String value;
							int codeNumber;
							do {
								if (comma < 0) {
									value = codesString.substring(start).trim();
									try {
										codeNumber = Integer.parseInt(value);
									} catch (NumberFormatException e) {
										throw new ImportException(e, strings[2]
												+ Integer.toString(rowNum + 1)
												+ strings[22]);
									}									
									codes.add(new Code(codeNumber));
									break;
								}

								value = codesString.substring(start, comma).trim();
								try {
									codeNumber = Integer.parseInt(value);
								} catch (NumberFormatException e) {
									throw new ImportException(e, strings[2]
										+ Integer.toString(rowNum + 1) + strings[22]);
								}								

								codes.add(new Code(codeNumber));
								start = comma + 1;
								comma = codesString.indexOf(',', start);
							} while (true);
						} else {
							codes = null;
						}

						break;

					case 0:
						try {
							price = cell.getNumericCellValue();
						} catch (Exception e) {
							// An unreadable price becomes 0.0, which later forces flagA to true.
							price = 0.0;
						}

						break;

					case 7:
						try {
							// Quantity is truncated, so 2.9 becomes 2.
							count = (int) cell.getNumericCellValue();
						} catch (Exception e) {
							throw new ImportException(e, strings[5]
									+ Integer.toString(rowNum + 1) + strings[22]);
						}

						break;

					case 6:
						try {
							// The amount is scaled to hundredths and rounded, e.g. 19.99 gives
							// 1999.
							cents = (int) Math.round(cell.getNumericCellValue() * 100);
						} catch (Exception e) {
							throw new ImportException(e, strings[18]
									+ Integer.toString(rowNum + 1) + strings[22]);
						}

						break;

					case 8:
						try {
							key = cell.getRichStringCellValue().getString();
						} catch (Exception e) {

							try {
								key = Double.toString(cell.getNumericCellValue());
								if (key.endsWith(strings[17])) {
									// A numeric key ending in strings[17] is cut at its last '.'
									// so that it reads like an integer.
									key = key.substring(0, key.lastIndexOf('.'));
								}
							} catch (Exception e1) {
								throw new ImportException(e, strings[23]
										+ Integer.toString(rowNum + 1) + strings[22]);
							}
						}

						break;
						
					case 43:
						parentFlag = isTrueCell(cell);
						break;
						
					case 44:
						flagC = isTrueCell(cell);
						break;
						
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:					
					case 40:
					case 41:
					case 42:
						// Extra column types 13 to 42 map to properties slots 0 to 29.
						properties[columnType - 13] = cellToString(cell);
						break;

					case 10:
						flagB = isTrueCell(cell);
						break;
						
					case 11:
						try {
							level = (int) cell.getNumericCellValue();
						} catch (Exception e) {
							// This is the only step that sets parsingError. The row is dropped
							// silently, with no exception and no rowNum increment.
							parsingError = true;
						}
						
						break;					
						
					case 12:
						try {
							group = cell.getRichStringCellValue().getString();
						} catch (Exception e) {
							try {
								// A numeric group keeps its full Double text form.
								group = Double.toString(cell.getNumericCellValue());
							} catch (Exception e1) {
								throw new ImportException(e, strings[16]
										+ Integer.toString(rowNum + 1) + strings[22]);
							}
						}
						
						break;
					case 5:
						try {
							description = cell
									.getRichStringCellValue().getString();
						} catch (Exception e) {
							description = null;
						}
						
						break;
					case 2:
						try {
							attributes = cell.getRichStringCellValue().getString();
						} catch (Exception e) {
							attributes = "";
						}
						break;
					default:
					}

					// Stops reading columns at the first failed cell; cells to the right are never
					// read.
					if (parsingError) {
						skipped = true;
						break;
					}
				}

				if (skipped) {
					continue;
				}

				ImportRow importRow = new ImportRow(rowNum, key, packageName, date,
					secondDate, price, description, cents);
				// A text key of "" gives a row that is kept but can never become a parent.
				if (null != key && key.length() > 0) {
					rowsByKey.put(key, importRow);
				}
				
				importRow.setQuantity(count);
				if (codes != null) {	
					importRow.setCodes(codes);
				}

				importRow.setFlagB(flagB);
				// The parent flag is set first and then overridden by the price check that
				// follows.
				importRow.setFlagA(parentFlag);
				// rows without a price are always flagged
				importRow.setFlagA(price == 0.0 ? Boolean.TRUE : importRow.getFlagA());
				importRow.setFlagC(flagC);
				importRow.setLevel(level);
				if (group != null) {
					importRow.setGroupName(group);
				}

				// Only the slots backed by header captions are copied, in caption order.
				for (int i = 0; i < mappedCount; ++i) {
					importRow.setColumnValue(i, properties[i]);
				}

				result.rows.add(importRow);					
				// With no comma, or a comma as the very first character, the whole trimmed cell
				// becomes one attribute, so ",a" is a single name. Otherwise each trimmed piece
				// becomes a name. A new name gets the next id and goes into both attributeMap and
				// attributes, while a known name reuses its Attribute. Each name adds one
				// RecordTag linking this row to that attribute.
				if (null != attributes && attributes.length() > 0) {
					int start = 0;
					int comma = attributes.indexOf(',');
					String value;
					if (comma <= 0) {
						value = attributes.trim();
						if (value.length() > 0) {
							Attribute attribute;
							if (!result.attributeMap.containsKey(value)) {
								attribute = new Attribute(attributeId++, attributes.trim());
								result.attributeMap.put(value, attribute);
								result.attributes.add(attribute);
							} else {
								attribute = result.attributeMap.get(value);
							}
							
							RecordTag recordTag = new RecordTag(importRow, attribute);
							result.recordTags.add(recordTag);
						}
					} else {
						do {
							if (comma < 0) {
								value = attributes.substring(start).trim();
								Attribute attribute;
								if (!result.attributeMap.containsKey(value)) {
									attribute = new Attribute(attributeId++, value);
									result.attributeMap.put(value, attribute);
									result.attributes.add(attribute);
								} else {
									attribute = result.attributeMap.get(value);
								}
								
								RecordTag recordTag = new RecordTag(importRow, attribute);
								result.recordTags.add(recordTag);
								break;
							}

							value = attributes.substring(start, comma).trim();
							Attribute attribute;
							if (!result.attributeMap.containsKey(value)) {
								attribute = new Attribute(attributeId++, value);
								result.attributeMap.put(value, attribute);
								result.attributes.add(attribute);
							} else {
								attribute = result.attributeMap.get(value);
							}
							
							RecordTag recordTag = new RecordTag(importRow, attribute);
							result.recordTags.add(recordTag);
							start = comma + 1;
							comma = attributes.indexOf(',', start);
						} while (true);
					}
				}				
			} 
			
			++rowNum;
		}
		
		// Checks each row against every keyed row in ascending key order, so if several keys
		// match, the last one wins as parent.
		for (ImportRow importRow : result.rows) {
			for (String key : rowsByKey.keySet()) {
				if (isInPackage(importRow.packageName, key)) {
					importRow.setParent(rowsByKey.get(key));
				} 
			}
		}
		
		return result;
	}
	
	/**
	 * Built once at class load: each character of an encoded entry is XORed with one of five fixed
	 * key characters chosen by its position mod 5, and the result is interned. The 26 entries
	 * serve indices 0 to 25 used above.
	 */
	private static final String[] strings;
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "", 
			"", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		String[] s = new String[26];
		for (int i = 0; i < s.length; i++) {
			char ac[] = encoded[i].toCharArray();
			for (int l = 0; l < ac.length; l++) {
				char c1;
				switch (l % 5) {
				case 0:
					c1 = 'C';
					break;

				case 1:
					c1 = '!';
					break;

				case 2:
					c1 = '!';
					break;

				case 3:
					c1 = '\030';
					break;

				default:
					c1 = '\034';
					break;
				}
				ac[l] = (char) (ac[l] ^ c1);
			}
			s[i] = (new String(ac)).intern();
		}
		strings = s;
	}
}
