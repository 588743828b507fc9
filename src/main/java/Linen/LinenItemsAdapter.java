/*
 * Binds each LinenItem to a row with its name, quantity and plus/minus buttons, using the same
 * list as the Linen fragment, so quantities changed here are the ones posting sends. Each button
 * changes the bound item's quantity, then calls updateAmountTotal and refreshes the list.
 */
package Linen;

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

public class LinenItemsAdapter extends ArrayAdapter<LinenItem> {
    private int resource;
    private List<LinenItem> items;
    private Linen fragment;

    /**
     * The list goes to ArrayAdapter and is also kept here, so set and get act on the list that
     * getItem reads.
     */
    public LinenItemsAdapter(Context context, int resource, List<LinenItem> item, Linen fragment) {
        super(context, resource, item);
        this.resource = resource;
        this.items = item;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LinearLayout itemView;
        final LinenItem items = getItem(position);

        // A new row wraps the inflated layout in an outer LinearLayout, which is why a recycled
        // row can be cast back to LinearLayout.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        ImageView plusImg = (ImageView) itemView.findViewById(R.id.linenplusimg);
        ImageView minusImg = (ImageView) itemView.findViewById(R.id.linenminusimg);
        TextView tvItem = (TextView) itemView.findViewById(R.id.linenitem_text);
        TextView qtyItem = (TextView) itemView.findViewById(R.id.linenqty_text);

        tvItem.setText(items.getLinenItemName());
        qtyItem.setText("" + items.getLinenItemQty());

        // Listeners are bound again on each call, so a recycled row acts on the item now at this
        // position.
        minusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minusItemQtychange(items);
                fragment.updateAmountTotal();
                notifyDataSetChanged();
                if (fragment.itemsListView.getCount() == 0) {
                    fragment.sumbitBt.setEnabled(false);
                }

            }
        });

        plusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItemQtychange(items);
                fragment.updateAmountTotal();
                notifyDataSetChanged();

            }
        });

        return itemView;
    }
    //add qty
    public void addItemQtychange(LinenItem item) {
        item.setLinenItemQty(item.getLinenItemQty() + 1);

    }
    //minus qty
    public void minusItemQtychange(LinenItem item) {
        // Quantity never goes below 0; minus at 0 leaves it unchanged.
        if (item.getLinenItemQty() > 0) {
            item.setLinenItemQty(item.getLinenItemQty() - 1);
        }

    }

    //replace item
    public void set(int index, LinenItem item) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < items.size()) {
            items.set(index, item);
            notifyDataSetChanged();
        }
    }

    public void removeItem(LinenItem items) {
        remove(items);
    }

    public LinenItem get(int index) {
        return items.get(index);
    }
}
