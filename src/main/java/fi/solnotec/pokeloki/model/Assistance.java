package fi.solnotec.pokeloki.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The types field holds strings picked from the event's assistance tags. The list getters never
 * return null.
 */
public class Assistance extends Entry {
    private List<String> types;
    private List<Person> persons;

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
     * Joins the entries with ", ", for example ["a", "b"] gives "a, b". An empty list gives "".
     */
    public String typesToString() {
        return TextUtils.join(", ", getTypes());
    }

    public List<Person> getPersons() {
        if (persons == null) {
            persons = new ArrayList<>();
        }
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }
}
