/*
 * Holds one inspection request as an event string, a final-inspection flag and a time string, read
 * and written through getters and setters; unset values stay null or false.
 */
package fi.solnotec.pokeloki.model;

public class InspectionClientOperation {
    private String event;
    private boolean finalInspection;
    private String time;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public boolean isFinalInspection() {
        return finalInspection;
    }

    public void setFinalInspection(boolean finalInspection) {
        this.finalInspection = finalInspection;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
