/*
 * Read-only record for one lost-and-found entry: the constructor sets every field once and the
 * getters return them unchanged. All values, including status, date-time and photo count, are held
 * as text rather than parsed types.
 */
package LostAndFound;

public class Item {
    private String _itemDesc;
    private String _location;
    /**
     * ItemsAdapter treats "1" as not yet claimed and shows any other value as claimed.
     */
    private String _status;
    private String _datetime;
    private String _itemId;
    private String _numberofphoto;

    public Item(String itemDesc, String location, String status, String datetime, String itemId,String numberofphoto) {
        this._itemDesc = itemDesc;
        this._location = location;
        this._status = status;
        this._datetime = datetime;
        this._itemId = itemId;
        this._numberofphoto = numberofphoto;
    }

    public String getNumberOfPhoto(){
        return _numberofphoto;
    }

    public String getItemId(){
        return _itemId;
    }

    public String getItemDesc() {
        return _itemDesc;
    }

    public String getLocation() {
        return _location;
    }

    public String getStatus() {
        return _status;
    }

    public String getDatetime() {
        return _datetime;
    }

}
