/*
 * Reads the first sheet of an .xls workbook with Apache POI and turns its rows into an
 * ImportResult. parse treats the first row it gets as a header: each known heading is mapped to a
 * numeric column type in data.columnTypes, and other headings become extra columns. Every later
 * non-blank row is then read cell by cell, according to its column's type, into an ImportRow.
 * Comma-separated attribute text is shared across rows as Attribute objects, which RecordTag links
 * to rows. After all rows are read, each row gets a parent by matching its package name against
 * the id keys of the other rows. Header names and message pieces come from the strings table built
 * in the static initializer.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelImporter {
    /**
     * Result of the current parse call; parse replaces it, and the helpers read data.columnTypes
     * from it, so they are only meaningful during or after a parse.
     */
    private ImportResult data;

    /**
     * Number of unrecognized headings taken as extra columns so far; parse resets it, and it also
     * limits how many extra values are copied into each row.
     */
    int headerCount = 0;

    /**
     * A text cell is true only when its lowercased text equals strings[0]. Text that does not
     * match gives false and does not fall back to a numeric check. A cell whose text cannot be
     * read is judged by its number instead.
     */
    private boolean isTruthyCell(HSSFCell cell) {
        boolean flag;
        try {
            String strval = cell.getRichStringCellValue().getString();
            flag = strval.toLowerCase().equals(strings[0]);
        } catch (Exception ex) {
            try {
                // Reached when reading text throws, as for a numeric or null cell: 2 gives true,
                // while 0 or -1 gives false.
                flag = cell.getNumericCellValue() > 0;
            }  catch (Exception ex2) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns the type that the header row assigned to this column, or -1 for a column with no
     * recognized or accepted heading.
     */
    private int getColumnType(int columnIndex) {
        Integer type = data.columnTypes.get(columnIndex);
        if (null == type) {
            return -1;
        } else {
            return type.intValue();
        }
    }

    /**
     * A row counts as blank when the trimmed, concatenated text of its columns of types 0, 1, 3, 4
     * and 6 is empty. Text in any other column, extra columns included, does not make a row
     * non-blank.
     */
    private boolean isBlankRow(HSSFRow row) {
        StringBuffer sb = new StringBuffer();

        // POI gives -1 for a row with no cells, so the loop does not run and such a row is blank.
        for (int i = 0, s = row.getLastCellNum(); i < s; i++) {
            HSSFCell cell = row.getCell(i);

            switch (getColumnType(i)) {
                case -1: {
                    /** skip **/
                    break; }
                case 0:
                case 1:
                case 3:
                case 4:
                case 6: {
                    try {
                        // getCellText already turns unreadable or null cells into "". A date cell
                        // contributes its numeric serial value as text, so a filled date column
                        // makes the row non-blank.
                        sb.append(getCellText(cell));
                    } catch (Exception ex) {}
                    break; }
            }
        }
        return sb.toString().trim().length() <= 0;
    }

    /**
     * Holds 26 entries, indexes 0 to 25, all set by the static initializer; parse uses them as
     * header names, message prefixes and suffixes, and a numeric suffix test.
     */
    static final private String[] strings;

    // Builds the string table by XOR-decoding each entry
    static {
        strings = new String[26];
        // k drives the state table below; starting at -1 makes the first pass take the default
        // branch, which stores into index 0.
        int k = -1;

        String[] sz = strings;
        int v = 0;
        String s = "";
        L1:
        while(true) {
            // Each character is XORed with a key picked by its position modulo 5, so the five keys
            // repeat every five characters.
            final char[] cs = s.toCharArray();
            int t = 0;
            int w = cs.length;

            L2:
            while(true)  {
                if(w <= t) {
                    break;
                }

                switch(t % 5) {
                    case 0:
                        cs[t] = (char) (cs[t] ^ 26);
                        break;
                    case 1:
                        cs[t] = (char) (cs[t] ^ 116);
                        break;
                    case 2:
                        cs[t] = (char) (cs[t] ^ 50);
                        break;
                    case 3:
                        cs[t] = (char) (cs[t] ^ 45);
                        break;
                    default:
                        cs[t] = (char) (cs[t] ^ 10);
                }

                t += 1;
            }

            // Interning means equal decoded entries share one String instance.
            s = new String(cs).intern();
            // Each case stores s at index v, then sets v to k + 2 and k to k + 1. Traced: k -1
            // writes index 0, k 0 writes 1, and so on until k 24 writes 25 and leaves the loop.
            // Each of the 26 slots is written exactly once, in order.
            switch(k) {
                case 0:
                    sz[v] = s;
                    sz = strings;
                    v = 2;
                    k = 1;
                    s = "";
                    continue L1;
                case 1:
                    sz[v] = s;
                    sz = strings;
                    v = 3;
                    k = 2;
                    s = "";
                    continue L1;
                case 2:
                    sz[v] = s;
                    sz = strings;
                    v = 4;
                    k = 3;
                    s = "";
                    continue L1;
                case 3:
                    sz[v] = s;
                    sz = strings;
                    v = 5;
                    k = 4;
                    s = "";
                    continue L1;
                case 4:
                    sz[v] = s;
                    sz = strings;
                    v = 6;
                    k = 5;
                    s = "";
                    continue L1;
                case 5:
                    sz[v] = s;
                    sz = strings;
                    v = 7;
                    k = 6;
                    s = "";
                    continue L1;
                case 6:
                    sz[v] = s;
                    sz = strings;
                    v = 8;
                    k = 7;
                    s = "";
                    continue L1;
                case 7:
                    sz[v] = s;
                    sz = strings;
                    v = 9;
                    k = 8;
                    s = "";
                    continue L1;
                case 8:
                    sz[v] = s;
                    sz = strings;
                    v = 10;
                    k = 9;
                    s = "";
                    continue L1;
                case 9:
                    sz[v] = s;
                    sz = strings;
                    v = 11;
                    k = 10;
                    s = "";
                    continue L1;
                case 10:
                    sz[v] = s;
                    sz = strings;
                    v = 12;
                    k = 11;
                    s = "";
                    continue L1;
                case 11:
                    sz[v] = s;
                    sz = strings;
                    v = 13;
                    k = 12;
                    s = "";
                    continue L1;
                case 12:
                    sz[v] = s;
                    sz = strings;
                    v = 14;
                    k = 13;
                    s = "";
                    continue L1;
                case 13:
                    sz[v] = s;
                    sz = strings;
                    v = 15;
                    k = 14;
                    s = "";
                    continue L1;
                case 14:
                    sz[v] = s;
                    sz = strings;
                    v = 16;
                    k = 15;
                    s = "";
                    continue L1;
                case 15:
                    sz[v] = s;
                    sz = strings;
                    v = 17;
                    k = 16;
                    s = "";
                    continue L1;
                case 16:
                    sz[v] = s;
                    sz = strings;
                    v = 18;
                    k = 17;
                    s = "";
                    continue L1;
                case 17:
                    sz[v] = s;
                    sz = strings;
                    v = 19;
                    k = 18;
                    s = "";
                    continue L1;
                case 18:
                    sz[v] = s;
                    sz = strings;
                    v = 20;
                    k = 19;
                    s = "";
                    continue L1;
                case 19:
                    sz[v] = s;
                    sz = strings;
                    v = 21;
                    k = 20;
                    s = "";
                    continue L1;
                case 20:
                    sz[v] = s;
                    sz = strings;
                    v = 22;
                    k = 21;
                    s = "";
                    continue L1;
                case 21:
                    sz[v] = s;
                    sz = strings;
                    v = 23;
                    k = 22;
                    s = "";
                    continue L1;
                case 22:
                    sz[v] = s;
                    sz = strings;
                    v = 24;
                    k = 23;
                    s = "";
                    continue L1;
                case 23:
                    sz[v] = s;
                    sz = strings;
                    v = 25;
                    k = 24;
                    s = "";
                    continue L1;
                case 24:
                    sz[v] = s;
                    break L1;
                default:
                    sz[v] = s;
                    sz = strings;
                    v = 1;
                    k = 0;
                    s = "";
            }
        }
    }

    /**
     * Text cells give their string, numeric cells give their value truncated to a whole number,
     * and a cell that yields neither, null included, gives "".
     */
    private String getCellText(HSSFCell cell) {
        String text;
        try {
            text = cell.getRichStringCellValue().getString();
        } catch (Exception ex) {
            try {
                // The cast drops the fraction toward zero, so 12.7 becomes "12" and -3.9 becomes
                // "-3".
                text = Long.toString((long) cell.getNumericCellValue());
            } catch (Exception ex2) {
                text = "";
            }
        }
        return text;
    }

    /**
     * True when className minus its last dot-separated part equals packageName: for "a.b" and
     * "a.b.c", the prefix "a.b" matches. A className with no dot makes substring(0, -1) throw, and
     * a null packageName throws too; both end as false.
     */
    private boolean isInPackage(String packageName, String className) {
        try {
            return packageName.equals(className.substring(0, className.lastIndexOf('.')));
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Reads the first sheet in one pass, then links parents in a second pass over the collected
     * rows. Any IOException while opening the file, and several bad cell values, abort the whole
     * import with an ImportException.
     */
    public ImportResult parse(String filePath) throws ImportException {
        data = new ImportResult();
        // Each call starts from a fresh result and header count, so columns from a previous file
        // do not carry over.
        headerCount = 0;
        HSSFWorkbook workbook;
        try {
            POIFSFileSystem poifs = new POIFSFileSystem(new FileInputStream(filePath));
            workbook = new HSSFWorkbook(poifs);
        } catch (IOException ex) {
            throw new ImportException(ex, strings[9]);
        }

        // Only the first sheet is read; other sheets are ignored.
        HSSFSheet sheet = workbook.getSheetAt(0);
        // Attribute ids start at 1 and grow by one for each distinct attribute name in the whole
        // file.
        int attid = 1;
        // The header counts as 0; after that, rownum grows only for rows that are actually
        // imported. It is used for default ids, default levels and the row numbers in messages.
        int rownum = 0;
        // A TreeMap keeps ids in sorted order, which decides which parent wins in the linking pass
        // at the end.
        Map<String, ImportRow> nameMap = new TreeMap<String, ImportRow>();
        Iterator rowIter = sheet.rowIterator();
        while (rowIter.hasNext()) {
            HSSFRow row = (HSSFRow) rowIter.next();
            boolean rowError = false;

            if (rownum == 0) {
                /** Mapping columns to import data **/
                for (int cellnum = 0; cellnum < row.getLastCellNum(); cellnum++) {
                    HSSFCell cell = row.getCell(cellnum);
                    if (null != cell) {
                    	String cellName = getCellText(cell);
                        // Headings are tested in a fixed order and the first match wins, so each
                        // recognized heading maps to exactly one type.
                        if (cellName.equals(strings[18])) {
                            data.columnTypes.put(cellnum, 4);
                            continue;
                        }
                        if (cellName.equals(strings[11])) {
                            data.columnTypes.put(cellnum, 3);
                            continue;
                        }
                        if (cellName.equals(strings[10])) {
                            data.columnTypes.put(cellnum, 1);
                            continue;
                        }
                        if (cellName.equals(strings[24])) {
                            data.columnTypes.put(cellnum, 0);
                            continue;
                        }
                        if (cellName.equals(strings[2])) {
                            data.columnTypes.put(cellnum, 2);
                            continue;
                        }
                        if (cellName.equals(strings[3])) {
                            data.columnTypes.put(cellnum, 5);
                            continue;
                        }
                        if (cellName.equals(strings[14])) {
                            data.columnTypes.put(cellnum, 6);
                            continue;
                        }
                        if (cellName.equals(strings[5])) {
                            data.columnTypes.put(cellnum, 7);
                            continue;
                        }
                        if (cellName.equals(strings[13])) {
                            data.columnTypes.put(cellnum, 8);
                            continue;
                        }
                        if (cellName.equals(strings[25])) {
                            data.columnTypes.put(cellnum, 9);
                            continue;
                        }
                        if (cellName.equals(strings[8])) {
                            data.columnTypes.put(cellnum, 10);
                            continue;
                        }
                        if (cellName.equals(strings[19])) {
                            data.columnTypes.put(cellnum, 11);
                            continue;
                        }
                        if (cellName.equals(strings[20])) {
                            data.columnTypes.put(cellnum, 12);
                            continue;
                        }
                        if (cellName.equals(strings[16])) {
                            data.columnTypes.put(cellnum, 43);
                            continue;
                        }
                        if (cellName.equals(strings[15])) {
                            data.columnTypes.put(cellnum, 44);
                            continue;
                        }
                        // Unrecognized headings get types 13, 14, … while data.extraNames has
                        // room. Later unrecognized columns keep no type and are ignored in data
                        // rows.
                        if (headerCount < data.extraNames.length) {
                            data.columnTypes.put(cellnum, 13 + headerCount);
                            data.extraNames[headerCount] = cellName;
                            headerCount++;
                        }
                    }
                }
                rownum++;
                continue;
            }

            // 30 slots match extra column types 13 through 42, which the switch below maps to
            // indexes 0 through 29.
            String extraData[] = new String[30];

            // Pre-fills the extra values with defaults; ImportResult.defaultNames must have at
            // least 30 entries, or arraycopy throws.
            System.arraycopy(ImportResult.defaultNames, 0, extraData, 0, extraData.length);

            // Defaults used when a row has no id or level cell: for the first data row, the id is
            // "1" and the level is 1.
            String uid_val = Integer.toString(rownum);
            String packageName = null;
            Date date1 = null;
            Date date2 = null;
            double price = 0;
            String attributes = null;
            int sortValue = 0;
            int quantity = 1;
            String group = null;
            boolean flagA = false;
            boolean flagB = false;
            int level = rownum;
            CodeList codes = null;
            boolean delflag = false;
            String uQuantity = null;

            // Blank rows are skipped before any cell is read, and rownum is not advanced for them.
            if (isBlankRow(row)) {
                continue;
            }

            /** Iterate over all columns and generate data for import **/
            for (short cellnum = 0; cellnum < row.getLastCellNum(); cellnum++) {
                HSSFCell cell = row.getCell(cellnum);
                int ctype = getColumnType(cellnum);

                // An unmapped column or a missing cell leaves that field at its default.
                if (ctype == -1 || null == cell) {
                    continue;
                }
                switch (ctype) {
                    // Only text is accepted here; a numeric cell leaves uQuantity null.
                    case 5: {
                        try {
                            uQuantity = cell.getRichStringCellValue().getString();
                        } catch (Exception ex) {
                            uQuantity = null;
                        }
                        break; }
                    case 4: {
                        try {
                            packageName = cell.getRichStringCellValue().getString();
                        } catch (Exception ex) {
                            packageName = "";
                        }
                        break; }
                    // The fraction is truncated, so 2.9 gives 2. A cell that cannot be read as a
                    // number aborts the whole import.
                    case 7: {
                        try {
                            quantity = (int) cell.getNumericCellValue();
                        } catch (Exception ex) {
                            // The reported number is rownum + 1, which counts imported rows, so it
                            // can differ from the sheet's row position when blank or skipped rows
                            // came before.
                            throw new ImportException(ex, strings[17]+Integer.toString(rownum+1)+strings[12]);
                        }
                        break; }
                    case 0: {
                        try {
                            price = cell.getNumericCellValue();
                        } catch (Exception ex) {
                            price = 0;
                        }
                        break;
                    }
                    // A numeric group becomes Double.toString text, so 3 gives "3.0", with no
                    // trimming of the fraction.
                    case 12: {
                        try {
                            group = cell.getRichStringCellValue().getString();
                        } catch (Exception ex) {
							try {
                            	group = Double.toString(cell.getNumericCellValue());
							} catch (Exception ex2) {
								throw new ImportException(ex, strings[1]+Integer.toString(rownum+1)+strings[12]);
							}
                        }
                        break; }
                    case 8: {
                        try {
                            uid_val = cell.getRichStringCellValue().getString();
                        } catch (Exception ex) {
                            try {
                                // Double.toString always gives a dot, as in "42.0"; when that text
                                // ends with strings[7], everything from the last dot onward is cut
                                // off.
                                uid_val = Double.toString(cell.getNumericCellValue());
                                if (uid_val.endsWith(strings[7])) {
                                    uid_val = uid_val.substring(0, uid_val.lastIndexOf('.'));
                                }
                            } catch (Exception ex2) {
                                throw new ImportException(ex, strings[23]+Integer.toString(rownum+1)+strings[12]);
                            }
                        }
                        break; }
                    case 2: {
                        try {
                            // A non-text cell gives an empty attribute string, which the attribute
                            // step below then ignores.
                            attributes = cell.getRichStringCellValue().getString();
                        } catch (Exception ex) {
                            attributes = "";
                        }
                        break; }
                    case 3: {
                        try {
                            // Text in a date column cannot be read as a date and aborts the
                            // import.
                            date1 = cell.getDateCellValue();
                        } catch (Exception ex) {
                            throw new ImportException(ex, strings[4]+Integer.toString(rownum+1)+strings[12]);
                        }
                        break; }
                    case 6: {
                        try {
                            // Stored in hundredths and rounded: 1.234 gives 123, and 1.235 gives
                            // 124.
                            sortValue = (int) Math.round(cell.getNumericCellValue()*100);
                        } catch (Exception ex) {
                            throw new ImportException(ex, strings[21]+Integer.toString(rownum+1)+strings[12]);
                        }
                        break; }
                    case 1: {
                        try {
                            date2 = cell.getDateCellValue();
                        } catch (Exception ex) {
                            throw new ImportException(ex, strings[22]+Integer.toString(rownum+1)+strings[12]);
                        }
                        break; }
                    case 10: {
                        // For types 10, 43 and 44, a cell with a value that cannot be read becomes
                        // false rather than an error.
                        flagB = isTruthyCell(cell);
                        break; }
                    case 43: {
                        flagA = isTruthyCell(cell);
                        break; }
                    case 44: {
                        delflag = isTruthyCell(cell);
                        break; }
                    case 11: {
                        try {
                            // An unreadable level does not abort the import; it marks the row so
                            // that the whole row is dropped below.
                            level = (int) cell.getNumericCellValue();
                        } catch (Exception ex) {
                            rowError = true;
                        }
                        break; }
                    case 13: case 14: case 15: case 16: case 17: case 18:
                    case 19: case 20: case 21: case 22: case 23: case 24:
                    case 25: case 26: case 27: case 28: case 29: case 30:
                    case 31: case 32: case 33: case 34: case 35: case 36:
                    case 37: case 38: case 39: case 40: case 41: case 42: {
                        // Extra column values are stored as text through getCellText, so numbers
                        // lose their fraction.
                        extraData[ctype - 13] = getCellText(cell);
                        break;
                    }
                    case 9: {
                        // codes is declared inside the row loop, so an empty code cell leaves this
                        // row with no codes rather than those of an earlier row.
                        String code_data = "";
                        try {
                            code_data = cell.getRichStringCellValue().getString();
                        } catch (Exception ex) {
                            try {
                                code_data = Double.toString(cell.getNumericCellValue());
                                if (code_data.endsWith(strings[7])) {
                                    // Unlike the id case, this drops exactly the last two
                                    // characters when the text ends with strings[7].
                                    code_data = code_data.substring(0, code_data.length() - 2);
                                }
                            } catch (Exception ex2) {}
                        }
                        if (null != code_data && code_data.trim().length() > 0 && !code_data.equals("")) {
                            /** Process codes **/
                            codes = new CodeList();

                            // Splits on commas and parses each trimmed piece: "3, 7,12" gives
                            // codes 3, 7 and 12. An empty piece, as in "3,,4", fails parseInt and
                            // aborts the import.
                            int c_offset = 0;
                            int comma = code_data.indexOf(',');
                            while (comma >= 0) {
                                String cs = code_data.substring(c_offset, comma).trim();
                                int code = 0;
                                try {
                                    code = Integer.parseInt(cs);
                                } catch (NumberFormatException ex) {
                                    throw new ImportException(ex, strings[6]+Integer.toString(rownum+1)+strings[12]);
                                }
                                codes.add(new Code(code));
                                c_offset = comma + 1;

                                comma = code_data.indexOf(',', c_offset);
                            }
                            // The text after the last comma is parsed too, so a trailing comma, as
                            // in "3,", also aborts.
                            String cs = code_data.substring(c_offset).trim();
                            int code = 0;
                            try {
                                code = Integer.parseInt(cs);
                            } catch (NumberFormatException ex) {
                                throw new ImportException(ex, strings[6]+Integer.toString(rownum+1)+strings[12]);
                            }
                            codes.add(new Code(code));
                        } else {
                            codes = null;
                        }
                        break;
                    }
                }
                // Stops reading the rest of the row's cells once its level was unreadable.
                if (rowError) {
                    break;
                }
            }
            // The dropped row does not advance rownum, so the next row reuses its number and its
            // default id.
            if (rowError) {
                continue;
            }

            ImportRow irow = new ImportRow(rownum, uid_val, packageName, date1, date2, price, uQuantity, sortValue);
            // A duplicate id replaces the earlier row in nameMap, but both rows stay in data.rows;
            // only the last one can become a parent.
            if (null != uid_val && uid_val.length() > 0) {
                nameMap.put(uid_val, irow);
            }
            irow.setQuantity(quantity);
            if (null != codes) {
                irow.setCodes(codes);
            }
            irow.setFlagB(flagB);
            irow.setFlagA(flagA);
            // A price of 0 forces flagA to true; this includes rows with no price column or a
            // non-numeric price.
            irow.setFlagA(price == 0 ? Boolean.TRUE : irow.getFlagA());
            irow.setFlagC(delflag);
            irow.setLevel(level);
            if (null != group) {
                irow.setGroupName(group);
            }
            // Only the first headerCount extra values are copied; the remaining default slots are
            // not.
            for (int f = 0; f < headerCount; f++) {
                irow.setColumnValue(f, extraData[f]);
            }
            // The row is added before its attribute tags are made, so each RecordTag points at a
            // row that is already in data.rows.
            data.rows.add(irow);

            if (null != attributes && attributes.length() > 0) {
                int comma = attributes.indexOf(',');

                // With no comma, or a comma only at the very start, the whole trimmed text is one
                // attribute name.
                if (comma <= 0) {
                    /** One attribute **/
                    attributes = attributes.trim();
                    if (attributes.length() > 0) {
                        Attribute a;
                        // attributeMap is shared across rows, so a name seen in an earlier row
                        // reuses the same Attribute and id.
                        if (!data.attributeMap.containsKey(attributes)) {
                            a = new Attribute(attid++, attributes.trim());
                            data.attributeMap.put(attributes, a);
                            data.attributes.add(a);
                        } else {
                            a = data.attributeMap.get(attributes);
                        }
                        RecordTag rt = new RecordTag(irow, a);
                        data.recordTags.add(rt);
                    }
                } else {
                    /** Many attributes **/
                    int c_offset = 0;
                    // Each comma-separated piece is trimmed and looked up or created: "a, b" gives
                    // "a" then "b". Repeating a name in one row adds a second tag for the same
                    // Attribute.
                    while (comma >= 0) {
                        String a_name = attributes.substring(c_offset, comma).trim();
                        boolean mapped = data.attributeMap.containsKey(a_name);

                        Attribute a;

                        if (!mapped) {
                            a = new Attribute(attid++, a_name);
                            data.attributeMap.put(a_name, a);
                            data.attributes.add(a);
                        } else {
                            a = data.attributeMap.get(a_name);
                        }
                        RecordTag rt = new RecordTag(irow, a);
                        data.recordTags.add(rt);

                        c_offset = comma + 1;
                        comma = attributes.indexOf(',', c_offset);
                    }

                    // The piece after the last comma is handled separately, because the loop only
                    // handles pieces that end at a comma.
                    String a_name = attributes.substring(c_offset).trim();

                    boolean mapped = data.attributeMap.containsKey(a_name);

                    Attribute a;

                    if (!mapped) {
                        a = new Attribute(attid++, a_name);
                        data.attributeMap.put(a_name, a);
                        data.attributes.add(a);
                    } else {
                        a = data.attributeMap.get(a_name);
                    }

                    RecordTag rt = new RecordTag(irow, a);
                    data.recordTags.add(rt);
                }
            }
            // This is the only increment of rownum for data rows, so skipped and blank rows do not
            // consume a number.
            rownum++;
        }

        // For each row, every id key is tested, so the cost is rows times distinct ids.
        for (ImportRow irow: data.rows) {
            Iterator<String> nameIter = nameMap.keySet().iterator();

            while (nameIter.hasNext()) {
                String k = nameIter.next();

                // A row with packageName "a.b" matches the ids "a.b.c" and "a.b.d"; keys come in
                // sorted order and each match overwrites the last, so "a.b.d" ends as the parent.
                if (isInPackage(irow.packageName, k))
                    irow.setParent(nameMap.get(k));
            }
        }

        // Returns the same object held in data, which the next parse call replaces rather than
        // changes.
        return data;
    }

}
