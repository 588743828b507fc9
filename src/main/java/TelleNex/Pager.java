/*
 * Holds one selectable paging target, a single pager or a group, with its id, display name,
 * property, department, type label and a checked flag. Only name, id and checked have setters, so
 * property, department and type are fixed once constructed. The list screen copies these objects
 * between lists and keeps their checked flags in step by hand.
 */
package TelleNex;

public class Pager {

    private String _pagerName;
    private int _pagerId;
    private String _type;
    private String _pagerProperty;
    private String _pagerDepartment;

    private boolean _checked;

    public Pager(int pagerId,String pagerName, String property,String deparment,String type, boolean checked){
        _pagerId = pagerId;
        _pagerName = pagerName;
        _checked = checked;
        _pagerProperty = property;
        _pagerDepartment = deparment;
        _type = type;
    }

    public void setPagerName(String pagerName){
        this._pagerName = pagerName;
    }

    public void setPagerId(int pagerId){
        this._pagerId = pagerId;
    }

    public void setChecked(boolean checked){
        this._checked = checked;
    }

    public String getPagerName(){
        return _pagerName;
    }

    public String getPagerType(){
        return _type;
    }

    public String getPagerProperty(){
        return _pagerProperty;
    }

    public String getPagerDepartment(){
        return _pagerDepartment;
    }

    public int getPagerId(){
        return _pagerId;
    }

    public boolean getChecked(){
        return _checked;
    }
}
