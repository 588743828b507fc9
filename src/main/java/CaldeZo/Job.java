/*
 * Holds one message row as six strings, in the form they are read from the cursor. Type, message
 * and date can be changed later; message id, read flag and photo are fixed once built.
 */
package CaldeZo;

public class Job {

    private String _type;
    private String _message;
    private String _datetime;
    private String _messageid;
    private String _read;
    private String _mPhoto;

    /**
     * messageid comes before datetime here, unlike the field order, so positional callers must
     * keep this order.
     */
    public Job(String type, String message, String messageid, String  datetime, String read, String mPhoto) {
        this._type = type;
        this._message = message;
        this._datetime = datetime;
        this._messageid = messageid;
        this._read = read;
        this._mPhoto = mPhoto;
    }

    public String getmPhoto()
    {
        return _mPhoto;
    }

    public String getRead()
    {
        return _read;
    }

    public String getMessageId() {
        return _messageid;
    }

    public void setType(String type) {
        this._type = type;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public void setDatetime(String datetime) {
        this._datetime = datetime;
    }

    public String getType() {
        return _type;
    }

    public String getMessage() {
        return _message;
    }

    public String getDatetime() {
        return _datetime;
    }

}
