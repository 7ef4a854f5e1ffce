/*
 * Writes one five-row sheet into a temporary folder, once as .xls through HSSFWorkbook and once as
 * .xlsx through XSSFWorkbook. Each file goes through its importer, and checkRows holds the
 * expectations both formats must meet. The last test checks that both importers report a missing
 * file as an ImportException caused by FileNotFoundException.
 */
package com.brabeza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportTest {
    /**
     * JUnit creates a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** Captions "Name", "Qty" and an empty one (the package column); the second row has no package, the third no Qty cell, the fourth a number as package. */
    private String writeSheet(Workbook workbook, String fileName) throws Exception {
        Sheet sheet = workbook.createSheet();
        Object[][] cells = {
            {"Name", "Qty", ""},
            {"Bolt", 3.0, "pkg.a"},
            {"Nut", 5.0, ""},
            {"Washer", null, "pkg.b"},
            {"Gear", 2.0, 7.0},
        };
        for (int r = 0; r < cells.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < cells[r].length; c++) {
                // Strings become text cells and Doubles numeric cells. A null leaves no cell at
                // all, which is how Washer lacks a Qty cell.
                if (cells[r][c] instanceof String) {
                    row.createCell(c).setCellValue((String) cells[r][c]);
                } else if (cells[r][c] != null) {
                    row.createCell(c).setCellValue((Double) cells[r][c]);
                }
            }
        }
        Path file = dir.resolve(fileName);
        try (OutputStream out = Files.newOutputStream(file)) {
            workbook.write(out);
        }
        // Closes the workbook only after the write, so the file is complete before any importer
        // reads it.
        workbook.close();
        return file.toString();
    }

    private void checkRows(ImportResult result) {
        // The third caption is an empty string in the sheet, yet it is expected to import as null.
        assertEquals(Arrays.asList("Name", "Qty", null), Arrays.asList(result.extraNames).subList(0, 3));
        // Three rows, not four: the Nut row, whose package cell is empty, is expected to be left
        // out.
        assertEquals(3, result.rows.size());
        ImportRow first = result.rows.get(0);
        assertEquals(1, first.rownum);
        assertEquals("pkg.a", first.packageName);
        assertArrayEquals(new String[] {"Bolt", "3"}, Arrays.copyOf(first.columnValues, 2));
        ImportRow second = result.rows.get(1);
        // Washer sits on sheet row 3 but is expected to get rownum 2, the next number after the
        // kept first row.
        assertEquals(2, second.rownum);
        assertEquals("pkg.b", second.packageName);
        // The missing Qty cell is expected to import as an empty string rather than null.
        assertArrayEquals(new String[] {"Washer", ""}, Arrays.copyOf(second.columnValues, 2));
        assertEquals(Boolean.TRUE, second.flagA);
        ImportRow third = result.rows.get(2);
        // Gear's numeric package cell 7.0 is expected to import as an empty package name.
        assertEquals("", third.packageName);
        assertArrayEquals(new String[] {"Gear", "2"}, Arrays.copyOf(third.columnValues, 2));
    }

    @Test
    void parsesXls() throws Exception {
        ExcelImporter importer = new ExcelImporter();
        String file = writeSheet(new HSSFWorkbook(), "items.xls");
        // The first result is discarded, so checkRows tests a second parse by the same importer
        // instance.
        importer.parse(file);
        checkRows(importer.parse(file));
    }

    @Test
    void parsesXlsx() throws Exception {
        checkRows(new SpreadsheetParser().parseFile(writeSheet(new XSSFWorkbook(), "items.xlsx")));
    }

    @Test
    void missingFileThrowsImportExceptionWithCause() {
        String missing = dir.resolve("missing.xls").toString();
        ImportException xls = assertThrows(ImportException.class, () -> new ExcelImporter().parse(missing));
        assertInstanceOf(FileNotFoundException.class, xls.getCause());
        // The appended "x" makes the path "missing.xlsx", which sends a missing file of that name
        // to SpreadsheetParser.
        ImportException xlsx = assertThrows(ImportException.class, () -> new SpreadsheetParser().parseFile(missing + "x"));
        assertInstanceOf(FileNotFoundException.class, xlsx.getCause());
    }
}
