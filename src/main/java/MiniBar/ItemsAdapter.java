/*
 * Binds mini-bar order lines to rows that have delete, plus and minus buttons, and keeps the
 * owning Minibar fragment in step. getView shows the name, "price X qty" and subtotal, asks the
 * fragment to recompute the overall total, and attaches click listeners that edit the shared list
 * in place. After a delete or minus click, the fragment total is refreshed and the submit button
 * is disabled once the fragment's list view is empty. A plus click only calls
 * notifyDataSetChanged; the redraw that follows runs getView again, which updates the total.
 */
package MiniBar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.R;

import java.util.List;

public class ItemsAdapter extends ArrayAdapter<Item> {

    private int resource;
    private List<Item> items;
    private Minibar fragment;
    private int amountTotal;


    public ItemsAdapter(Context context, int resource, List<Item> item, Minibar fragment) {
        super(context, resource, item);
        this.resource = resource;
        items = item;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        amountTotal=0;
        // This is final so the listeners below capture this position's item. A recycled row gets
        // new listeners on each call, and they replace the old ones.
        final Item items = getItem(position);
        LinearLayout itemView;
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        ImageView deleteImg = (ImageView) itemView.findViewById(R.id.deleteimg);
        ImageView plusImg = (ImageView) itemView.findViewById(R.id.plusimg);
        ImageView minusImg = (ImageView) itemView.findViewById(R.id.minusimg);
        TextView tvItem = (TextView) itemView.findViewById(R.id.item_text);
        TextView qtyItem = (TextView) itemView.findViewById(R.id.qty_text);
        TextView subTotalItem = (TextView) itemView.findViewById(R.id.subtotal_text);

        tvItem.setText(items.getItemName());
        qtyItem.setText(new String("$"+items.getPrice()+" X "+items.getQty()));
        subTotalItem.setText(new String("Sub Total : $ " + items.getSubItemTotalPrice()));
        // Because the total is recomputed here, any redraw brings the fragment's total up to date,
        // including the redraw after a plus click.
        this.fragment.updateAmountTotal();

        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(items);
                fragment.updateAmountTotal();
                notifyDataSetChanged();
                // The count is read after the removal, so the submit button is disabled once the
                // last line is gone.
                if(fragment.itemsListView.getCount()==0){
                    fragment.sumbitBt.setEnabled(false);
                }
            }
        });

        minusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusItemQtychange(items);
                fragment.updateAmountTotal();
                notifyDataSetChanged();
                if(fragment.itemsListView.getCount()==0){
                    fragment.sumbitBt.setEnabled(false);
                }
            }
        });

        plusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItemQtychange(items);
                notifyDataSetChanged();
            }
        });


        return itemView;
    }

    public void addItemQtychange(Item items){
        items.setQty(items.getQty()+1);
    }

    /**
     * Reaching zero removes the line. For example, quantity 1 minus one gives 0 and the item
     * leaves the adapter, so the quantity is never left at zero in the list.
     */
    public void minusItemQtychange(Item items){
        items.setQty(items.getQty()-1);
        if(items.getQty()==0){
            removeItem(items);
        }
    }

    /**
     * An out-of-range index is ignored. A valid index replaces the line and triggers a redraw,
     * which also refreshes the fragment total through getView.
     */
    public void set(int index, Item Item) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.set(index, Item);
        this.notifyDataSetChanged();
    }

    public void removeItem(Item items) {
        this.remove(items);
    }

    public Item get(int index) {
        return items.get(index);
    }
}
