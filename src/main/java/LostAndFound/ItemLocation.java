/*
 * Pairs a fixed location name with a checked flag that list code can change through setChecked to
 * mark a selection.
 */
package LostAndFound;

public class ItemLocation {
    private String _locationName;
    private Boolean _checked;

    public ItemLocation(String locationName, Boolean checked) {
        this._locationName = locationName;
        this._checked = checked;
    }

    public void setChecked(Boolean check) {
        this._checked = check;
    }

    public Boolean getChecked() {
        return this._checked;
    }

    public String getLocationName() {
        return this._locationName;
    }

}
