package CaldeZo;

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

//  MaterialList Adapter
public class MaterialListAdapter extends ArrayAdapter<MaterialItem> {

    private List<MaterialItem> items;

    private int resource;

    public MaterialListAdapter(Context context, int resource,
                               List<MaterialItem> item) {
        super(context, resource, item);
        this.resource = resource;
        this.items = item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemView;

        // Get the data item for this position
        final MaterialItem items = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            itemView  = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);

        } else {

            itemView = (LinearLayout) convertView;

        }

        // Lookup view for data population
        ImageView deleteImg = (ImageView) itemView.findViewById(R.id.materialdeleteimg);
        ImageView plusImg = (ImageView) itemView.findViewById(R.id.materialplusimg);
        ImageView minusImg = (ImageView) itemView.findViewById(R.id.materialminusimg);
        TextView tvItem = (TextView) itemView.findViewById(R.id.materialitem_text);
        TextView qtyItem = (TextView) itemView.findViewById(R.id.materialqty);

        // Populate the data into the template view using the data object
        tvItem.setText(items.getMaterialItemName());
        // Shows the quantity after a leading " X ", e.g. quantity 3 gives " X 3".
        qtyItem.setText(new String(" X " + items.getMaterialItemQty()));

        //  materialdeleteimg removes the item
        deleteImg.setOnClickListener(new View.OnClickListener() {
            // Listeners are re-attached on every bind because rows are recycled. Each one captures
            // the item for this position and replaces the previous row's listener.
            @Override
            public void onClick(View view) {
                removeItem(items);
                notifyDataSetChanged();
            }
        });

        //  materialminusimg qty -1
        minusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The decrement only runs for a positive quantity. A quantity of 1 drops to 0 and
                // the row is removed inside minusItemQtychange.
                if (items.getMaterialItemQty() > 0){
                minusItemQtychange(items);
                notifyDataSetChanged();
            }}
        });

        //  materialplusimg qty +1
        plusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItemQtychange(items);
                notifyDataSetChanged();
            }
        });
        return itemView;
    }

    //  Increase the quantity of the selected item by one
    public void addItemQtychange(MaterialItem item) {
         // The quantity has no upper limit.
         item.setMaterialItemQty( item.getMaterialItemQty() + 1) ;
    }

    //  Decrease the quantity of the selected item by one, removing it when it reaches zero
    public void minusItemQtychange(MaterialItem item) {
        // Removal happens only at exactly zero. The caller's greater-than-zero check keeps the
        // minus button from driving the quantity below zero.
        item.setMaterialItemQty( item.getMaterialItemQty() - 1) ;
        if (item.getMaterialItemQty() == 0){
            removeItem(item);
        }
    }

    //  Set item in ArrayList items at a specific position
    public void set(int index, MaterialItem Item) {
        // An out-of-range index is ignored. A valid replacement refreshes the list.
        if (index >= 0 && index < items.size()) {
            items.set(index, Item);
            notifyDataSetChanged();
        }
    }

    //  Remove item in ArrayList items
    public void removeItem(MaterialItem items) {
        remove(items);
    }

    public MaterialItem get(int index){
        return items.get(index);
    }
}
