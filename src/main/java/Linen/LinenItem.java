/*
 * Holds one linen item's server id, display name and chosen quantity, which starts at 0, is
 * changed by LinenItemsAdapter and is reset by Linen after a successful post.
 */
package Linen;

public class LinenItem {


    private String _itemName;
    private String _id;
    private int _qty;

    public LinenItem(String id, String itemName) {
        _itemName = itemName;
        _id = id;
        _qty = 0;
    }
    public void setItemName(String itemName) {
        _itemName = itemName;
    }
    public void setLinenItemQty(int qty) {
        _qty = qty;
    }
    public String getLinenItemName() {
        return _itemName;
    }
    public String getLinenItemId() {
        return _id;
    }
    public int getLinenItemQty() {
        return _qty;
    }
}
