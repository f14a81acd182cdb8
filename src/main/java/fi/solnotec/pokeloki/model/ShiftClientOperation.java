package fi.solnotec.pokeloki.model;

/**
 * A holder with no checks. op is "startShift" or "stopShift" and event is the event id.
 */
public class ShiftClientOperation {
    private String op;
    private String event;

    public void setOp(String op) {
        this.op = op;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
