package com.brabeza;

/** Thrown when a workbook can't be read or a cell can't be converted. */
public class ImportException extends Exception {
    /**
     * Cause comes first and message second, the reverse of Exception's constructor.
     */
    public ImportException(Exception cause, String message) {
        super(message, cause);
    }
}
