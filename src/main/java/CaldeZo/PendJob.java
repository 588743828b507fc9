/*
 * Holds one pending job's fields as strings, set through the constructor and changed through
 * setters. It also keeps a highlight flag that starts as "0" and can only be switched to "1".
 * PendJobsAdapter reads the picture field and this flag to decide whether the icon shows and which
 * card color is used.
 */
package CaldeZo;

//  PendJob
public class PendJob {

    private String _jobId;
    private String _message;
    private String _datetime;
    private String _room;
    private String _guestname;
    private String _status;
    private String _picture;
    /**
     * Highlight flag: "0" by default. setColor sets it to "1", and nothing in this class sets it
     * back.
     */
    private String _color = "0";

    /**
     * The argument order differs from the field order, with datetime and status before room, so
     * callers must pass values in this order.
     */
    public PendJob(String jobId, String datetime, String status, String room, String guestname, String message, String picture) {
        this._jobId = jobId;
        this._datetime = datetime;
        this._status = status;
        this._room = room;
        this._guestname = guestname;
        this._message = message;
        this._picture = picture;
    }

    public void setJobId(String jobId) {
        this._jobId = jobId;
    }

    public void setColor() {
        this._color =  "1";
    }

    public void setMessage(String message) {
     this._message = message;
    }

    public void setDatetime(String datetime) {
             this._datetime = datetime;
}

    public void setStatus(String status) {
        this._status = status;
    }

    public void setRoom(String room) {
        this._room = room;
    }

    public void setGuestname(String guestname) {
        this._guestname = guestname;
    }

    public void setPicture(String picture) {
        this._picture = picture;
    }

    public String getJobId() {
        return _jobId;
    }

    public String getColor() {
        return _color;
    }

    public String getMessage() {
        return _message;
    }

    public String getDatetime() {
        return _datetime;
    }

    public String getStatus() {
        return _status;
    }

    public String getGuestname() {
        return _guestname;
    }

    public String getRoom() {
        return _room;
    }

    public String getPicture() {
        return _picture;
    }
}
