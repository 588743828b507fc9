/*
 * Mutable mini-bar order line holding a name, a unit price and a quantity. The adapter changes the
 * quantity in place and reads the line total from getSubItemTotalPrice.
 */
package MiniBar;

public class Item {
    private String _itemName;
    private double _price;
    private int _qty;

    public Item(String itemName, double price, int qty) {
        this._itemName = itemName;
        this._price = price;
        this._qty = qty;
    }

    public void setItemName(String itemName) {
        this._itemName = itemName;
    }

    public void setPrice(double price) {
        this._price = price;
    }

    public void setQty(int qty) {
        this._qty = qty;
    }

    public String getItemName() {
        return _itemName;
    }

    public double getPrice() {
        return _price;
    }

    public int getQty() {
        return _qty;
    }

    /**
     * Returns unit price times quantity, computed on each call so it follows setQty. For example,
     * quantity 2 at price 12.5 gives 25.0.
     */
    public double getSubItemTotalPrice(){
        return this._qty * this._price;
    }

}
