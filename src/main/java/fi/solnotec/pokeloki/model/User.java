package fi.solnotec.pokeloki.model;

/**
 * A user of an event, keyed by sub. Users order alphabetically by the name as the lists show it,
 * first name then last name, ignoring case.
 */
public class User implements Comparable<User> {
    private String sub;
    private String firstName;
    private String lastName;
    private String title;
    private String address;

    public String getSub() {
        return sub;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int compareTo(User user) {
        return (firstName + " " + lastName).compareToIgnoreCase(user.firstName + " " + user.lastName);
    }
}
