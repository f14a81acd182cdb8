package fi.solnotec.pokeloki.model;

/**
 * Common fields of the log entries (assistances, incidents, buildings and close calls). The Gson
 * field names id and sub must stay as they are: Comms leaves fields of exactly those names out of
 * create and update requests. time is kept as an unparsed ISO-8601 string.
 */
public abstract class Entry {
    private String id;
    private String sub;
    private String event;
    private String time;
    private Location location;
    private String description;

    public String getId() {
        return id;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
