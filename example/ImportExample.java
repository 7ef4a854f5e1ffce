/*
 * Takes a workbook path from the first argument and imports it with ExcelImporter when the name
 * ends in ".xls", or with SpreadsheetParser otherwise. It then prints the extra-column captions
 * and, for each row, its number, package name and the same count of column values.
 */
import com.brabeza.ExcelImporter;
import com.brabeza.ImportException;
import com.brabeza.ImportResult;
import com.brabeza.ImportRow;
import com.brabeza.SpreadsheetParser;
import java.util.Arrays;

/** Imports the workbook named on the command line and prints its rows. */
public class ImportExample {
    public static void main(String[] args) {
        // At least one argument is required: with none, this index throws
        // ArrayIndexOutOfBoundsException before any import starts.
        String path = args[0];
        ImportResult result;
        try {
            if (path.endsWith(".xls")) {
                result = new ExcelImporter().parse(path);
            } else {
                result = new SpreadsheetParser().parseFile(path);
            }
        } catch (ImportException ex) {
            // Prints the cause too, because ImportException wraps the underlying error, such as
            // FileNotFoundException for a missing file.
            System.err.println("import failed: " + ex.getMessage() + " (" + ex.getCause() + ")");
            System.exit(1);
            // Never reached at run time, but without it the compiler would not treat result as
            // definitely assigned below.
            return;
        }

        int count = 0;
        // Counts captions up to the first null or the array end (30). For example, "Name", "Qty",
        // null gives 2.
        while (count < result.extraNames.length && result.extraNames[count] != null) {
            count++;
        }
        System.out.println("columns: " + String.join(", ", Arrays.copyOf(result.extraNames, count)));
        for (ImportRow row : result.rows) {
            // Cutting each row's values to count keeps them lined up with the printed captions and
            // drops later slots.
            System.out.println(row.rownum + " " + row.packageName + ": "
                    + String.join(", ", Arrays.copyOf(row.columnValues, count)));
        }
    }
}
