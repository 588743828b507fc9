/*
 * Holds one duty roster row as eleven strings, set once in the constructor with no setters, so a
 * changed row is replaced whole through RosterAdapter.set.
 */
package CyvaRia;

// Name of the Variables that are use on the Adapter Duty Roster
public class RosterItem {
    private String _roomNumber;
    private String _guestCount;
    private String _workDate;
    private String _status;
    private String _checkin;
    private String _checkout;
    private String _name;
    private String _id;
    private String _active;
    private String _remark;
    private String _progressStatus;

    /**
     * id comes first and status comes before workDate, unlike the field order; positional callers
     * must follow this order.
     */
    public RosterItem(String id, String roomNumber, String guestCount, String status, String workDate, String checkin, String checkout, String name, String active, String remark, String progressStatus) {
        this._roomNumber = roomNumber;
        this._guestCount = guestCount;
        this._workDate = workDate;
        this._status = status;
        this._checkin = checkin;
        this._checkout = checkout;
        this._name = name;
        this._id = id;
        this._active = active;
        this._remark = remark;
        this._progressStatus = progressStatus;
    }

    // Get Values of Variables
    public String getRemark() { return _remark; }
    /**
     * RosterAdapter treats only "1" as active and colors status "VD" differently, so these values
     * are compared as exact strings.
     */
    public String getActive() { return _active; }
    public String getRoomNumber() {
        return _roomNumber;
    }
    public String getGuestCount() { return _guestCount; }
    public String getDRId() { return _id; }
    public String getName() {return _name;}
    public String getWorkDate() { return _workDate; }
    public String getCheckin() { return _checkin; }
    public String getCheckout() { return _checkout; }
    public String getStatus() {
        return _status;
    }
    public String getProgressStatus() {
        return _progressStatus;
    }
}
