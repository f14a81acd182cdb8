package fi.solnotec.pokeloki.model;

/**
 * A worker of an event. status "active" means the worker is on shift.
 */
public class Worker {
    private String sub;
    private String status;

    public String getSub() {
        return sub;
    }

    public String getStatus() {
        return status;
    }
}
