package com.brabeza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** What an import of a workbook's first sheet returns. */
public class ImportResult {
    /** What an extra column holds for a row that has no cell there. */
    public static final String[] defaultNames = new String[30];

    static {
        // Empty strings, so a missing extra-column cell reads as "" rather than null.
        Arrays.fill(defaultNames, "");
    }

    /** Column index to column type; types 13 to 42 are the extra columns. */
    public Map<Integer, Integer> columnTypes = new TreeMap<Integer, Integer>();
    /** Captions of the extra columns, in order. */
    public String[] extraNames = new String[30];
    /**
     * Rows whose package cell is an empty string are left out.
     */
    public List<ImportRow> rows = new ArrayList<ImportRow>();
    public List<Attribute> attributes = new ArrayList<Attribute>();
    /** The attributes by name. */
    public Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
    public List<RecordTag> recordTags = new ArrayList<RecordTag>();
}
