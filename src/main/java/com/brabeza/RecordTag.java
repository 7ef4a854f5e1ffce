package com.brabeza;

/** Tags a row with an attribute. */
public class RecordTag {
    public ImportRow row;
    public Attribute attribute;

    /**
     * Pairs one row with one attribute; kept in ImportResult.recordTags.
     */
    public RecordTag(ImportRow row, Attribute attribute) {
        this.row = row;
        this.attribute = attribute;
    }
}
