package CaldeZo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.R;

import java.util.List;

/**
 * Lists material names only. Each row is the inflated resource wrapped in a LinearLayout.
 */
public class MaterialItemsAdapter extends ArrayAdapter<MaterialItem> {

    private List<MaterialItem> items;

    private int resource;

    public MaterialItemsAdapter(Context context, int resource,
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
        TextView tvItem = (TextView) itemView.findViewById(R.id.materialitem_text);
        // Populate the data into the template view using the data object
        tvItem.setText(items.getMaterialItemName());
        return itemView;
    }

    //  Set item in ArrayList items at a specific position
    public void set(int index, MaterialItem Item) {
        // An out-of-range index is ignored without error. Only a valid replacement refreshes the
        // list.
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
        // There is no bounds check here, so an invalid index throws IndexOutOfBoundsException from
        // the list.
        return items.get(index);
    }
}
