/*
 * Wraps a single integer code; CodeList collects these for a row.
 */
package com.brabeza;

public class Code {
    public int code;

    public Code(int code) {
        this.code = code;
    }
}
