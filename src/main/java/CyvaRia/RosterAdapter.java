/*
 * Turns each RosterItem into a card row in a list. Each getView call reads the current language
 * from Globals, reuses or inflates a LinearLayout, fills six value fields from the item, colors
 * the card by the active flag and the status text by its code, then writes six labels in that
 * language. The labels are kept in fields, so when the language matches none of hk, en or cn, a
 * row keeps the labels of the last matching call, or null before any match. set and get work on
 * the same list that was handed to the super constructor.
 */
package CyvaRia;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.util.List;

public class RosterAdapter extends ArrayAdapter<RosterItem> {

    String currentLanguage;
    // Adapter for the Duty Roster
    private int resource;
    private List<RosterItem> items;
    String display_room;
    String display_guestcount;
    String display_status;
    String display_name;
    String display_checkin;
    String display_checkout;
    /**
     * The list passed in is both the ArrayAdapter data and the items field, so changes through
     * either show in the other.
     */
    public RosterAdapter(Context context, int resource, List<RosterItem> item) {
        super(context, resource, item);

        this.resource = resource;
        items = item;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        getGlobalsVariable(); // Get Current Language

        LinearLayout itemView;
        // This local shadows the items field and holds only the row at position.
        final RosterItem items = getItem(position);

        // A recycled view is cast to LinearLayout because this method always returns the wrapper
        // it builds here.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            // Attaching to the new wrapper puts the row layout inside it, and all lookups below
            // search that wrapper.
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        // room number
        TextView tvRoomNumber = (TextView) itemView.findViewById(R.id.dr_roomNumber);
        // guest count
        TextView tvGuestCount = (TextView) itemView.findViewById(R.id.dr_guestCount);
        // status
        TextView tvStatus = (TextView) itemView.findViewById(R.id.dr_status); // Status of Room
        // checkin
        TextView tvCheckin = (TextView) itemView.findViewById(R.id.dr_checkindate);
        // Checkout
        TextView tvCheckout = (TextView) itemView.findViewById(R.id.dr_checkoutdate);
        // Customer Name
        TextView tvCustomerName = (TextView) itemView.findViewById(R.id.dr_customerName);
        // Card View
        CardView cv = (CardView) itemView.findViewById(R.id.card);

        tvRoomNumber.setText(items.getRoomNumber());
        tvGuestCount.setText(items.getGuestCount());
        tvStatus.setText(items.getStatus());
        tvCheckin.setText(items.getCheckin());
        tvCheckout.setText(items.getCheckout());
        tvCustomerName.setText(items.getName());
        // Active cards get a green background
        if (items.getActive().equals("1")){
            cv.setCardBackgroundColor(Color.parseColor("#83fb83")); // Light green
        }else{
            cv.setCardBackgroundColor(Color.parseColor("#ffffff")); // Default White
        }

        // Status code "VD" is drawn blue; every other status, empty included, is red.
        if(items.getStatus().equals("VD")) {
            tvStatus.setTextColor(Color.BLUE);
        }else {
            tvStatus.setTextColor(Color.RED);
        }

        String Text = currentLanguage;

        // Three separate checks, so a language outside these three leaves each label as the
        // previous call set it.
        if(Text == "hk")
        {
            display_room = "房間：";
            display_guestcount = "人數：";
            display_status = "狀態：";
            display_name = "客人名稱：";
            display_checkin = "入住：";
            display_checkout = "退房：";
        }
        if(Text == "en")
        {
            display_room = "Room:";
            display_guestcount = "No. of Guests:";
            display_status = "Status:";
            display_name = "Name:";
            display_checkin = "Check-In:";
            display_checkout = "Check-Out:";
        }
        if(Text == "cn")
        {
            display_room = "房间：";
            display_guestcount = "人数:";
            display_status = "状态";
            display_name = "客人名称：";
            display_checkin = "入住：";
            display_checkout = "退房：";
        }

        TextView tvdroom = (TextView) itemView.findViewById(R.id.dr_roomnumberDisplay);
        tvdroom.setText(display_room);
        TextView tvdguestcount = (TextView) itemView.findViewById(R.id.dr_guestCountDisplay);
        tvdguestcount.setText(display_guestcount);
        TextView tvdstatus = (TextView) itemView.findViewById(R.id.dr_statusDisplay);
        tvdstatus.setText(display_status);
        TextView tvdcustomer = (TextView) itemView.findViewById(R.id.dr_customernameDisplay);
        tvdcustomer.setText(display_name);
        TextView tvdcheckin = (TextView) itemView.findViewById(R.id.dr_checkinDisplay);
        tvdcheckin.setText(display_checkin);
        TextView tvdcheckout = (TextView) itemView.findViewById(R.id.dr_checkoutDisplay);
        tvdcheckout.setText(display_checkout);

        return itemView;
    }

    /**
     * An index outside 0 to size-1 is ignored without error; for example, index 5 on a list of 5
     * items does nothing. A valid one replaces the item and redraws the list.
     */
    public void set(int index, RosterItem Item) {
        if (index >= 0 && index < items.size()) {
            items.set(index, Item);
            notifyDataSetChanged();
        }
    }


    /**
     * Called from each getView, so a language change shows on the next redraw without rebuilding
     * the adapter.
     */
    public void getGlobalsVariable()
    {
        Globals g = Globals.getInstance();
        currentLanguage = g.getLanguage();
    }

    /**
     * Goes through ArrayAdapter.remove, which drops the first equal item and notifies the list.
     */
    public void removeItem(RosterItem items) {
        remove(items);
    }

    /**
     * Unlike set, there is no bounds check here, so a bad index throws IndexOutOfBoundsException.
     */
    public RosterItem get(int index) {
        return items.get(index);
    }
}
