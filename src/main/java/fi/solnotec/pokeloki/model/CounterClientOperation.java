/*
 * Carries one counter change as an event string, an operation string and an int delta, each read
 * and written through its own getter and setter; delta starts at 0.
 */
package fi.solnotec.pokeloki.model;

public class CounterClientOperation {
    private String event;
    private String op;
    private int delta;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }
}
