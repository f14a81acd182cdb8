package fi.solnotec.pokeloki.model;

/**
 * A message to the user. timestamp is an unparsed string, and seen is set locally once the
 * message has been opened.
 */
public class InfoMessage {
    private String id;
    private String title;
    private String text;
    private String organisation;
    private String relevance;
    private String timestamp;
    private boolean seen;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getOrganisation() {
        return organisation;
    }

    public String getRelevance() {
        return relevance;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
