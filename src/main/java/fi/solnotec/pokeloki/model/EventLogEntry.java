package fi.solnotec.pokeloki.model;

import fi.solnotec.pokeloki.Global;

import java.util.Date;

/**
 * One row of the log lists (UI only). type is "assistance", "incident", "building" or
 * "close_call", and object holds the entry the row was made from. Entries order by time, older
 * first; a time that does not parse ranks oldest.
 */
public class EventLogEntry implements Comparable<EventLogEntry> {
    private String type;
    private String title;
    private String time;
    private String text;
    private Object object;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public int compareTo(EventLogEntry entry) {
        Date thisDate = Global.getInstance().parseFromIso8601(time);
        Date otherDate = Global.getInstance().parseFromIso8601(entry.time);
        if (thisDate == null || otherDate == null) {
            return (thisDate == null ? 0 : 1) - (otherDate == null ? 0 : 1);
        }
        return thisDate.compareTo(otherDate);
    }
}
