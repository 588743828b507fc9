/*
 * Holds one material entry: an id, a display name and a quantity; the name and quantity can be
 * changed after construction, but the id cannot.
 */
package CaldeZo;

public class MaterialItem {
    private String _itemName;
    private String _id;
    private int _qty;


    /**
     * Takes the id before the name.
     */
    public MaterialItem(String id, String itemName,int qty){
        this._itemName = itemName;
        this._id = id;
        this._qty = qty;
    }

    public void setItemName(String itemName) {
        this._itemName = itemName;
    }

    public void setMaterialItemQty(int qty) {
        this._qty = qty;
    }


    public String getMaterialItemName() {
        return this._itemName;
    }
    public String getMaterialItemId() {
        return this._id;
    }

    public int getMaterialItemQty() {
        return this._qty;
    }
}
