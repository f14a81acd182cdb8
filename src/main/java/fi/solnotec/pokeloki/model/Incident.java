/*
 * Extends Entry with incident details: lists of type, subtype and notification labels, a list of
 * persons and a free-text details string. Each list is created empty on first read through its
 * getter, so callers can add to it in place. Each of the three string lists also has a method that
 * joins it into one comma-separated line.
 */
package fi.solnotec.pokeloki.model;

import java.util.ArrayList;
import java.util.List;

public class Incident extends Entry {

    /**
     * Fixed label sets kept as public static arrays; nothing in this class checks the stored lists
     * against them, so any strings can be set.
     */
    public static final String[] TYPES = {
            "P\u00e4\u00e4syn esto",
            "Kiinniotto",
            "Poisto",
            "Turvallisuustarkastus",
            "Ensiapu"
    };

    public static final String[] SUB_TYPES = {
            "Elvytys",
            "Haavan sidonta",
            "Raajan tuenta",
            "Raudoitus",
            "Kaasu",
            "Maahanvienti",
            "Muu ensiapu",
            "Muu voimank\u00e4ytt\u00f6",
            "TKP",
            "Kuljetus/Hallintaote"
    };

    public static final String[] NOTIFICATIONS = {
            "Poliisi",
            "Ambulanssi",
            "Pelastustoimi",
            "Sosiaalip\u00e4ivystys"
    };

    private List<String> types;
    private List<String> subtypes;
    private List<Person> persons;
    private List<String> notifications;
    private String details;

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
     * Puts a comma and a space only between items, not at the ends: the items "A" and "B" give "A,
     * B", and an empty list gives an empty string. The flag is set after the first item, so only
     * later items get a leading separator.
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

    /**
     * Uses the same joining rule as typesToString, applied to the subtypes.
     */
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

    /**
     * Returns the stored list, creating an empty one first if none was set, so persons added to it
     * stay on the incident.
     */
    public List<Person> getPersons() {
        if (persons == null) {
            persons = new ArrayList<>();
        }
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    public List<String> getNotifications() {
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        return notifications;
    }

    public void setNotifications(List<String> notifications) {
        this.notifications = notifications;
    }

    /**
     * Uses the same joining rule as typesToString, over the notification labels; a null element
     * would appear as the text null through string concatenation.
     */
    public String notificationsToString() {
        boolean separate = false;
        String value = "";
        for (String s : getNotifications()) {
            if (separate) {
                value += ", ";
            }
            value += s;
            separate = true;
        }
        return value;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
