package fi.solnotec.pokeloki.model;

/**
 * A holder with no checks for the device's Firebase messaging token.
 */
public class FirebaseTokenOperation {
    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
