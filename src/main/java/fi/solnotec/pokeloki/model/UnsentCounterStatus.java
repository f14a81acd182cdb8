package fi.solnotec.pokeloki.model;

/**
 * A counter change made offline. value is the counter value shown locally, and delta is the sum
 * of the changes not yet sent: add and substract move both by one.
 */
public class UnsentCounterStatus {
    private String id;
    private String eventId;
    private int value;
    private int delta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getDelta() {
        return delta;
    }

    public void add() {
        value++;
        delta++;
    }

    public void substract() {
        value--;
        delta--;
    }
}
