/*
 * Models one event with its descriptive strings, its dates held as ISO 8601 text, its flags and
 * the lists of entries recorded under it, and orders events by how close they are to the current
 * time. Every list and the tag map are created on first read, so callers can add to the returned
 * collection directly and the additions stay in the event. The per-user getters filter those lists
 * into new lists by matching each entry's sub value. equals and hashCode rest on id alone, while
 * compareTo uses start, getEnd and getEventName.
 */
package fi.solnotec.pokeloki.model;

import fi.solnotec.pokeloki.Global;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event implements Comparable<Event> {
    public static final int VIEW_TYPE_EVENT = 0;
    public static final int VIEW_TYPE_SEPARATOR = 1;

    /**
     * Plain int stored and returned through setEntryType and getEntryType; this class does not use
     * the VIEW_TYPE constants itself.
     */
    private int mEntryType;
    private String id;
    private String name;
    private String eventName;
    private String organizationName;
    private String placeName;
    private String placeAddress;

    private boolean enabled;

    private boolean isAdmin;

    private String eventIcon;

    private String organizationIcon;

    private String shift;
    private String shiftName;
    private String start;
    private String end;
    private String stop;
    private String timestamp;
    private String place; // Not used

    private List<Assistance> assistances;
    private List<Incident> incidents;
    private List<Counter> counters;
    private List<CloseCall> closecalls;
    private List<Worker> workers;
    private List<Structure> buildings;

    private Map<String, Map<String, List<String>>> tags;
    private List<Inspection> inspections;

    public int getEntryType() {
        return mEntryType;
    }

    public void setEntryType(int entryType) {
        this.mEntryType = entryType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Two events are equal when their ids are equal, whatever their other fields hold. The
     * argument is cast to Event and this.id is dereferenced, so both must be Events with an id set
     * before they are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        Event event = (Event) obj;
        return id.equals(event.id);
    }

    /**
     * Hashes the same id that equals compares, so equal events get equal hashes.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getShiftName() {
        return shiftName;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    /**
     * Returns eventName when it is set and otherwise the name field, so the name tie-breaks in
     * compareTo use whichever of the two is present.
     */
    public String getEventName() {
        if (eventName == null) {
            return name;
        } else {
            return eventName;
        }
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public void setPlaceAddress(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public String getEventIcon() {
        return eventIcon;
    }

    public void setEventIcon(String eventIcon) {
        this.eventIcon = eventIcon;
    }

    public String getOrganizationIcon() {
        return organizationIcon;
    }

    public void setOrganizationIcon(String organizationIcon) {
        this.organizationIcon = organizationIcon;
    }

    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Falls back to stop when end is null.
     */
    public String getEnd() {
        if (end == null) {
            return stop;
        } else {
            return end;
        }
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * Creates and stores an empty list on the first call when none was set, then returns that same
     * stored list, so adding to the result changes the event itself. The other list getters follow
     * the same pattern.
     */
    public List<Assistance> getAssistances() {
        if (assistances == null) {
            assistances = new ArrayList<>();
        }
        return assistances;
    }

    /**
     * Builds a new list of the assistances whose sub equals the given value, keeping their stored
     * order; changing the returned list leaves the event's own list untouched.
     */
    public List<Assistance> getUserAssistances(String sub) {
        List<Assistance> list = new ArrayList<>();
        for (Assistance ast : getAssistances()) {
            if (ast.getSub().equals(sub)) {
                list.add(ast);
            }
        }
        return list;
    }

    /**
     * Replaces the stored list outright; passing null makes the next getAssistances call create a
     * new empty list.
     */
    public void setAssistances(List<Assistance> list) {
        this.assistances = list;
    }

    public List<Incident> getIncidents() {
        if (incidents == null) {
            incidents = new ArrayList<>();
        }
        return incidents;
    }

    public List<Incident> getUserIncidents(String sub) {
        List<Incident> list = new ArrayList<>();
        for (Incident inc : getIncidents()) {
            if (inc.getSub().equals(sub)) {
                list.add(inc);
            }
        }
        return list;
    }

    public void setIncidents(List<Incident> incidents) {
        this.incidents = incidents;
    }

    public List<Counter> getCounters() {
        if (counters == null) {
            counters = new ArrayList<>();
        }
        return counters;
    }

    public void setCounters(List<Counter> counters) {
        this.counters = counters;
    }

    public List<CloseCall> getClosecalls() {
        if (closecalls == null) {
            closecalls = new ArrayList<>();
        }
        return closecalls;
    }

    public List<CloseCall> getUserCloseCalls(String sub) {
        List<CloseCall> list = new ArrayList<>();
        for (CloseCall cc : getClosecalls()) {
            if (cc.getSub().equals(sub)) {
                list.add(cc);
            }
        }
        return list;
    }

    public void setClosecalls(List<CloseCall> closecalls) {
        this.closecalls = closecalls;
    }

    public List<Structure> getBuildings() {
        if (buildings == null) {
            buildings = new ArrayList<>();
        }
        return buildings;
    }

    /**
     * Filters the same way as getUserAssistances, but over getBuildings, so a building list
     * created empty on first read yields an empty result.
     */
    public List<Structure> getUserStructures(String userSub) {
        List<Structure> list = new ArrayList<>();
        for (Structure str : getBuildings()) {
            if (str.getSub().equals(userSub)) {
                list.add(str);
            }
        }
        return list;
    }

    public void setBuildings(List<Structure> buildings) {
        this.buildings = buildings;
    }

    public List<Worker> getWorkers() {
        if (workers == null) {
            workers = new ArrayList<>();
        }
        return workers;
    }

    public void setWorkers(List<Worker> workers) {
        this.workers = workers;
    }

    public List<Inspection> getInspections() {
        if (inspections == null) {
            inspections = new ArrayList<>();
        }
        return inspections;
    }

    public void setInspections(List<Inspection> inspections) {
        this.inspections = inspections;
    }

    public Map<String, Map<String, List<String>>> getTags() {
        if (tags == null) {
            tags = new HashMap<>();
        }
        return tags;
    }

    public void setTags(Map<String, Map<String, List<String>>> tags) {
        this.tags = tags;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * Orders events so that the greater one is the more relevant now. A non-null event beats null,
     * parseable dates beat unparseable ones, and active beats inactive. Among inactive events, the
     * one whose nearer boundary is closer to now wins, and names break ties. Under an ascending
     * sort the most relevant events therefore end up last.
     */
    @Override
    public int compareTo(Event event) {
        if (event == null) {
            return 1;
        }
        // The current time is taken afresh on every call, so comparing the same pair at different
        // moments can give different results.
        Date currentDate = new Date();

        Global global = Global.getInstance();
        // A null from parseFromIso8601 counts below as an unparseable date; getEnd is used so that
        // a missing end falls back to stop.
        Date thisStartDate = global.parseFromIso8601(start);
        Date thisEndDate = global.parseFromIso8601(getEnd());
        Date startDate = global.parseFromIso8601(event.start);
        Date endDate = global.parseFromIso8601(event.getEnd());

        // An event whose start or end fails to parse ranks lower; two such events rank by name,
        // so the order is the same from either side.
        if (thisStartDate == null || thisEndDate == null) {
            return (startDate == null || endDate == null) ? getEventName().compareTo(event.getEventName()) : -1;
        }

        // This point is reached only when this event's dates parsed, so an unparseable other event
        // makes this one greater.
        if (startDate == null || endDate == null) {
            return 1;
        }

        // Both bounds are strict, so at exactly the start or end instant an event counts as
        // inactive and falls through to the distance comparison. For example, with now at 12:00,
        // an event running 10:00 to 14:00 is active and one that ended at 11:00 is not, so the
        // first returns 1.
        boolean thisEventActive = currentDate.after(thisStartDate) && currentDate.before(thisEndDate);
        boolean otherEventActive = currentDate.after(startDate) && currentDate.before(endDate);

        // When both events are active, the tie is broken alphabetically by the event name.
        if (thisEventActive && otherEventActive) {
            return getEventName().compareTo(event.getEventName());
        } else if (thisEventActive) { // Active event has higher priority than inactive ones
            return 1;
        } else if (otherEventActive) {
            return -1;
        }

        // An event whose start is still ahead measures from now to its start. Any other inactive
        // event, including one sitting exactly on its start instant, measures to its end.
        boolean thisEventFuture = currentDate.before(thisStartDate);
        boolean otherEventFuture = currentDate.before(startDate);

        // Example: at 12:00, an event starting at 13:00 has a delta of one hour and one that ended
        // at 10:00 has two hours, so the first compares as 1 against the second; Math.abs keeps
        // both deltas non-negative.
        long thisDeltaTime = thisEventFuture ?
                Math.abs(currentDate.getTime() - thisStartDate.getTime()) :
                Math.abs(currentDate.getTime() - thisEndDate.getTime());

        long otherDeltaTime = otherEventFuture ?
                Math.abs(currentDate.getTime() - startDate.getTime()) :
                Math.abs(currentDate.getTime() - endDate.getTime());

        // Lowest time delta (nearest) is considered to have higher priority
        // than an event that is further away in time.

        if (thisDeltaTime < otherDeltaTime) { // This event has higher priority
            return 1;
        } else if (otherDeltaTime < thisDeltaTime) { // Other event is considered to have higher priority
            return -1;
        }

        // Equal distances fall back to name order, so compareTo returns 0 only when the event names
        // match.
        return getEventName().compareTo(event.getEventName());
    }
}
