package fi.solnotec.pokeloki.model;

/**
 * A holder with no checks. infoMessage is the id of the message the user has seen.
 */
public class InfoMessageSeenOperation {
    private String infoMessage;

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }
}
