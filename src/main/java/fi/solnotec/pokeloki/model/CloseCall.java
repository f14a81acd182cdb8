package fi.solnotec.pokeloki.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A close call has no types, only the persons involved. getPersons never returns null.
 */
public class CloseCall extends Entry {
    private List<Person> persons;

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
