package fi.solnotec.pokeloki.model;

/**
 * An inspection target of an event. name is the target, firstName and lastName name the last
 * inspector, and time is when it was last inspected (an unparsed string, empty or null when not
 * inspected). value is 1 for OK and 2 for NOT OK.
 */
public class Inspection {
    private String id;
    private String event;
    private String name;
    private String time;
    private String firstName;
    private String lastName;
    private boolean finalInspection;
    private int value;

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isFinalInspection() {
        return finalInspection;
    }

    public void setFinalInspection(boolean finalInspection) {
        this.finalInspection = finalInspection;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
