/*
 * Pairs an integer id with a name; ImportResult keeps these in a list and in a map keyed by name.
 */
package com.brabeza;

public class Attribute {
    public int id;
    public String name;

    public Attribute(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
