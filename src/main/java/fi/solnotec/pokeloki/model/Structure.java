/*
 * Extends Entry with two lists of labels, types and subtypes. Each is created empty on first read
 * so callers can add to it in place, and each can be joined into one comma-separated string. TYPES
 * and SUB_TYPES are fixed public label arrays that nothing here checks the lists against.
 */
package fi.solnotec.pokeloki.model;

import java.util.ArrayList;
import java.util.List;

public class Structure extends Entry {
    public static final String[] TYPES = {
            "Aita",
            "Portti",
            "Rakennus",
            "Maasto",
            "Tie",
            "Ovi"
    };

    public static final String[] SUB_TYPES = {
            "Rikki",
            "Kaadettu",
            "Aukko",
            "Lukitsematta",
            "Muu"
    };

    private List<String> types;
    private List<String> subtypes;

    public List<String> getTypes() {
        if (types == null) {
            types = new ArrayList<>();
        }
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    /**
     * Puts ", " only between items: the items "X" and "Y" give "X, Y", a single item gives just
     * that item, and an empty list gives an empty string.
     */
    public String typesToString() {
        boolean separate = false;
        String value = "";
        for (String s : getTypes()) {
            if (separate) {
                value += ", ";
            }
            value += s;
            separate = true;
        }
        return value;
    }

    public List<String> getSubtypes() {
        if (subtypes == null) {
            subtypes = new ArrayList<>();
        }
        return subtypes;
    }

    public void setSubtypes(List<String> subtypes) {
        this.subtypes = subtypes;
    }

    public String subtypesToString() {
        boolean separate = false;
        String value = "";
        for (String s : getSubtypes()) {
            if (separate) {
                value += ", ";
            }
            value += s;
            separate = true;
        }
        return value;
    }


}
