/*
 * Holds one job entry read from the server: id, group, detail text, code and department
 * description. All of these are fixed at construction. The checked flag is the only mutable field,
 * and the list adapter and fragment toggle it.
 */
package ElreTec;

public class AllJobInfo {

    private String _id, _sJobGroup, _sJobDetail, _sJobCode, _description;
    private boolean _check;

    public AllJobInfo(String id, String sJobGroup, String sJobDetail, String sJobCode, String description, boolean check) {
        this._id = id;
        this._sJobGroup = sJobGroup;
        this._sJobDetail = sJobDetail;
        this._sJobCode = sJobCode;
        this._description = description;
        this._check = check;
    }

    public void setChecked(boolean check) {
        this._check = check;
    }

    public boolean getChecked() {
        return _check;
    }

    public String getId() { return _id; }
    public String getJobGroup() { return _sJobGroup; }
    public String getJobDetail() { return _sJobDetail; }
    public String getJobCode() { return _sJobCode; }
    public String getDescription() { return _description; }
}
