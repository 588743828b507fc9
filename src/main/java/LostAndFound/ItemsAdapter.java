/*
 * Binds lost-and-found Item records to list rows. getView inflates a row or reuses one, then fills
 * in location, description and date-time, and shows a colored claim label taken from the item's
 * status code. The display language is read again from the Globals singleton on each getView call,
 * so a language change appears on the next redraw. The adapter keeps the list it was built with:
 * set and get use that list directly, while removeItem goes through ArrayAdapter.
 */
package LostAndFound;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.util.List;

public class ItemsAdapter extends ArrayAdapter<Item> {

    private int resource;
    private List<Item> items;
    /**
     * These hold the language code and the two claim labels for the current row. When the language
     * is none of hk, en or cn, the labels keep their previous values, which are null before a
     * known language has been seen.
     */
    String currentLanguage,status,nonstatus;

    public ItemsAdapter(Context context, int resource, List<Item> item) {
        super(context, resource, item);
        this.resource = resource;
        items = item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getGlobalsVariable();
        Item items = getItem(position);
        LinearLayout itemView;
        // A new row is a LinearLayout with the layout inflated into it. A recycled convertView is
        // cast back to that same wrapper type.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        TextView lostlocation = (TextView) itemView.findViewById(R.id.lostlocation);
        TextView lostitemdesc = (TextView) itemView.findViewById(R.id.lostitemdesc);
        TextView lostdatetime = (TextView) itemView.findViewById(R.id.lostdatetime);
        TextView loststatus = (TextView) itemView.findViewById(R.id.loststatus);

        lostlocation.setText(items.getLocation());
        lostitemdesc.setText(items.getItemDesc());
        lostdatetime.setText(items.getDatetime());

        if("hk".equals(currentLanguage)){
            status = "\u5df2\u8a8d\u9818";
            nonstatus = "\u672a\u8a8d\u9818";
        }

        if("en".equals(currentLanguage)){
            status = "CLAIMED";
            nonstatus = "NOT CLAIM";
        }

        if("cn".equals(currentLanguage)){
            status = "\u5df2\u8ba4\u9886";
            nonstatus = "\u672a\u8ba4\u9886";
        }

        // status "1" means the item has not been claimed yet
        if(items.getStatus().equals("1")){
            loststatus.setTextColor(Color.RED);
            loststatus.setText(nonstatus);
        }else{
            loststatus.setTextColor(Color.BLUE);
            loststatus.setText(status);
        }

        return itemView;
    }

    /**
     * An out-of-range index is ignored instead of throwing. For example, with three items, index 3
     * returns with no change; a valid index replaces the entry and refreshes the list.
     */
    public void set(int index, Item Item) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.set(index, Item);
        this.notifyDataSetChanged();
    }

    /**
     * This must run before the labels are chosen in getView, since currentLanguage is only
     * refreshed here.
     */
    public void getGlobalsVariable(){
        Globals g = Globals.getInstance();
        currentLanguage = g.getLanguage();
    }

    public void removeItem(Item items) {
        this.remove(items);
    }

    public Item get(int index) {
        return items.get(index);
    }

}
