package fi.solnotec.pokeloki.model;

/**
 * One row of the attachment list. entryType is "incident", "close_call", "building" or
 * "assistance".
 */
public class EntryAttachmentItem {
    private String entryType;
    private String description;

    public String getEntryType() {
        return entryType;
    }

    public String getDescription() {
        return description;
    }
}
