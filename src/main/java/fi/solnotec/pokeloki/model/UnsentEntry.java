/*
 * Describes one pending entry: the event id, a timestamp, a type string, an update flag, and slots
 * for an Assistance, Incident, Structure, CloseCall or Inspection payload, none of which this
 * class requires to be set. equals and hashCode compare by field values, so two separately built
 * entries holding the same values count as equal.
 */
package fi.solnotec.pokeloki.model;

import java.util.Objects;

public class UnsentEntry {
    private String eventId;
    private String timestamp;
    private String type;
    private boolean isUpdate;

    private Assistance assistance;
    private Incident incident;
    private Structure structure;
    private CloseCall closeCall;
    private Inspection inspection;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        UnsentEntry entry = (UnsentEntry) o;
        // eventId, timestamp and type must be set on this entry, because they are dereferenced
        // directly. The payload fields go through Objects.equals, which accepts nulls. The
        // inspection field is left out, so entries that differ only in inspection are equal.
        if (isUpdate == entry.isUpdate &&
                eventId.equals(entry.eventId) &&
                timestamp.equals(entry.timestamp) &&
                type.equals(entry.type) &&
                Objects.equals(assistance, entry.assistance) &&
                Objects.equals(incident, entry.incident) &&
                Objects.equals(structure, entry.structure) &&
                Objects.equals(closeCall, entry.closeCall)
        ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, leaving inspection out, so equal
        // entries get equal hashes; Objects.hash accepts null fields.
        return Objects.hash(eventId, timestamp, type, isUpdate, assistance, incident, structure, closeCall);
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    public Assistance getAssistance() {
        return assistance;
    }

    public void setAssistance(Assistance assistance) {
        this.assistance = assistance;
    }

    public Incident getIncident() {
        return incident;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    public CloseCall getCloseCall() {
        return closeCall;
    }

    public void setCloseCall(CloseCall closeCall) {
        this.closeCall = closeCall;
    }

    public Inspection getInspection() {
        return inspection;
    }

    public void setInspection(Inspection inspection) {
        this.inspection = inspection;
    }
}
