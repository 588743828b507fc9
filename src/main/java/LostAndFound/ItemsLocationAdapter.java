/*
 * Binds ItemLocation entries to list rows that show the location name and a check icon. The icon's
 * visibility follows the entry's checked flag. Rows are inflated once into a LinearLayout wrapper
 * and reused when the list passes back a convertView. set, get and removeItem work on the backing
 * list, so a caller can change an entry and then have the rows redrawn.
 */
package LostAndFound;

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

public class ItemsLocationAdapter extends ArrayAdapter<ItemLocation> {

    private int resource;
    private List<ItemLocation> itemLocations;

    public ItemsLocationAdapter(Context context, int resource, List<ItemLocation> itemLocation) {
        super(context, resource, itemLocation);
        this.resource = resource;
        itemLocations = itemLocation;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemLocation itemLocation = getItem(position);
        LinearLayout itemView;
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        TextView tvLocationName = (TextView) itemView.findViewById(R.id.LocationName);
        ImageView ivChecked = (ImageView) itemView.findViewById(R.id.img_check);
        tvLocationName.setText(itemLocation.getLocationName());
        // Using INVISIBLE rather than GONE keeps the icon's space, so location names stay aligned
        // whether or not a row is checked.
        if (itemLocation.getChecked()) {
            ivChecked.setVisibility(View.VISIBLE);
            itemLocation.setChecked(true);
        } else {
            ivChecked.setVisibility(View.INVISIBLE);
            itemLocation.setChecked(false);
        }
        return itemView;
    }

    /**
     * An index outside 0 to size-1 is ignored. Otherwise the entry is replaced and
     * notifyDataSetChanged redraws the rows, for example after a check flag has been toggled.
     */
    public void set(int index, ItemLocation ItemLocation) {
        if (index < 0 || index >= itemLocations.size()) {
            return;
        }
        itemLocations.set(index, ItemLocation);
        this.notifyDataSetChanged();
    }

    public void removeItem(ItemLocation itemLocations) {
        this.remove(itemLocations);
    }

    public ItemLocation get(int index) {
        return itemLocations.get(index);
    }
}
