package fi.solnotec.pokeloki.model;

/**
 * One row of the on-shift and call-to-shift lists (UI only). selected marks the persons picked
 * for a call to shift.
 */
public class PersonEntry {
    private String sub;
    private String title;
    private String name;
    private String location;
    private boolean selected;

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
