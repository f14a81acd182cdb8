package fi.solnotec.pokeloki.model;

/**
 * A position as sent to the server, filled from an android.location.Location. accuracy is in
 * metres and provider names the source, for example "gps".
 */
public class Location {
    private double latitude;
    private double longitude;
    private float accuracy;
    private String provider;

    public Location() {
    }

    public Location(double latitude, double longitude, float accuracy, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
