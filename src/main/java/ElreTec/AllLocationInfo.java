/*
 * Immutable value holder for one location: an id, a location id, floor, location name and property
 * string. All are set in the constructor and read back through getters; there are no setters.
 */
package ElreTec;

public class AllLocationInfo {

    private String _id, _locationId, _floor, _location, _sProperty;

    public AllLocationInfo(String id,String locationId, String floor, String location, String sProperty) {
        this._id = id;
        this._locationId = locationId;
        this._floor = floor;
        this._location = location;
        this._sProperty = sProperty;
    }

    public String getId() {
        return _id;
    }
    public String getLocationId() {
        return _locationId;
    }
    public String getFloor() {
        return _floor;
    }
    public String getLocation() {
        return _location;
    }
    public String getProperty() {
        return _sProperty;
    }

}
