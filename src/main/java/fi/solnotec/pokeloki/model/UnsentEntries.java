/*
 * Groups a list of UnsentEntry objects with a map from string keys to UnsentCounterStatus. Both
 * are created empty on first read, so the getters return a stored collection rather than null.
 */
package fi.solnotec.pokeloki.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnsentEntries {
    private List<UnsentEntry> entries;
    private Map<String, UnsentCounterStatus> counters;

    public List<UnsentEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    public void setEntries(List<UnsentEntry> entries) {
        this.entries = entries;
    }

    public Map<String, UnsentCounterStatus> getCounters() {
        if (counters == null) {
            counters = new HashMap<>();
        }
        return counters;
    }

    /**
     * Passing null resets the map; the next getCounters call then creates a new empty one.
     */
    public void setCounters(Map<String, UnsentCounterStatus> counters) {
        this.counters = counters;
    }
}
