package com.brabeza;

import java.util.ArrayList;

/** The codes of a row. */
public class CodeList extends ArrayList<Code> {
}
