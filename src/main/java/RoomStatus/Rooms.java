/*
 * Holds one room row as seven strings, built by parseJson from the reply fields and copied by
 * getFilter. Values are stored as given with no checks. Every field has a getter, and all fields
 * except jMaid have a setter.
 */
package RoomStatus;

public class Rooms {

    private String _roomNumber;
    private String _roomStatus;
    private String _datetime;
    private String _guestName;
    private String _jMaid;
    private String _vip;
    private String _current;
    /**
     * The parameter order (roomNumber, datetime, roomStatus, jmaid, guestName, vip, current) is
     * not the field order; callers must pass values in this order, as parseJson and getFilter do.
     */
    public Rooms(String roomNumber, String datetime,String roomStatus, String jmaid, String guestName, String vip, String current) {

        this._roomNumber = roomNumber;
        this._roomStatus = roomStatus;
        this._datetime = datetime;
        this._guestName = guestName;
        this._jMaid = jmaid;
        this._vip = vip;
        this._current = current;
    }
    public void setCurrent(String current){
        this._current = current;
    }
    public void setGuestName(String guestName){
        this._guestName = guestName;
    }
    public void setDatetime(String datetime) {
        this._datetime = datetime;
    }

    public void setRoomNumber(String roomNumber) {
        this._roomNumber = roomNumber;
    }

    public void setRoomStatus(String roomStatus) {
        this._roomStatus = roomStatus;
    }

    public void setVip(String vip){
        this._vip = vip;
    }

    public String getCurrent(){
        return this._current;
    }
    public String getRoomNumber() {
        return _roomNumber;
    }

    public String getRoomStatus() {
        return _roomStatus;
    }

    public String getGuestName(){
        return this._guestName;
    }

    public String getDatetime() {
        return _datetime;
    }


    public String getVip(){return this._vip;};

    public String getjMaid(){return this._jMaid;};
}
