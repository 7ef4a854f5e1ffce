/*
 * Holds one imported sheet row. The constructor sets the fixed fields, and the setters fill the
 * rest afterwards, so unset fields keep Java defaults: 0 for the ints, null for codes, flags,
 * groupName and parent. Extra-column values sit in a 30-slot array whose indexes match
 * ImportResult.extraNames, and parent can link the row to another ImportRow.
 */
package com.brabeza;

import java.util.Date;

/** One imported row of the sheet. */
public class ImportRow {
    public int rownum;
    public String uid;
    public String packageName;
    public Date date1;
    public Date date2;
    public double price;
    public String uQuantity;
    public int sortValue;
    public int quantity;
    public CodeList codes;
    /**
     * The flags are boxed Booleans, so null stays distinct from false; unboxing a null flag throws
     * NullPointerException.
     */
    public Boolean flagA;
    public Boolean flagB;
    public Boolean flagC;
    public int level;
    public String groupName;
    /** The values of the extra columns, by the index of their caption in ImportResult.extraNames. */
    public String[] columnValues = new String[30];
    public ImportRow parent;

    public ImportRow(int rownum, String uid, String packageName, Date date1, Date date2, double price,
            String uQuantity, int sortValue) {
        this.rownum = rownum;
        this.uid = uid;
        this.packageName = packageName;
        this.date1 = date1;
        this.date2 = date2;
        this.price = price;
        this.uQuantity = uQuantity;
        this.sortValue = sortValue;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setCodes(CodeList codes) {
        this.codes = codes;
    }

    public void setFlagA(Boolean flagA) {
        this.flagA = flagA;
    }

    public Boolean getFlagA() {
        return flagA;
    }

    public void setFlagB(Boolean flagB) {
        this.flagB = flagB;
    }

    public void setFlagC(Boolean flagC) {
        this.flagC = flagC;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * The index must be 0 to 29, or the array store throws ArrayIndexOutOfBoundsException. A
     * repeated index overwrites the earlier value.
     */
    public void setColumnValue(int index, String value) {
        columnValues[index] = value;
    }

    public void setParent(ImportRow parent) {
        this.parent = parent;
    }
}
