package fi.solnotec.pokeloki.model;

import java.util.List;

/**
 * A holder with no checks. workers holds the subs of the users called to shift.
 */
public class WorkerCallToShift {
    private List<String> workers;

    public void setWorkers(List<String> workers) {
        this.workers = workers;
    }
}
