package fi.solnotec.pokeloki.model;

/**
 * A counter of an event. max above 0 is the limit, and type 0 means the counter can be
 * decremented. expanded is UI state only and is neither sent nor read as JSON.
 */
public class Counter {
    private String id;
    private String event;
    private String name;
    private int value;
    private int max;
    private int type;

    private transient boolean expanded;

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getMax() {
        return max;
    }

    public int getType() {
        return type;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
