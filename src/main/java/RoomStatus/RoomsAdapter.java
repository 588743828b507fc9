/*
 * Turns Rooms into rows of the given layout for a ListView. Each row shows the room number, guest
 * name, VIP, maid and current text, plus an icon chosen from the room's status code. RoomStatus
 * builds a new adapter over rooms or FilteredArrList whenever the data or the search changes,
 * instead of notifying an existing one.
 */
package RoomStatus;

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

public class RoomsAdapter extends ArrayAdapter<Rooms> {
    private int resource;
    /**
     * The same list given to the ArrayAdapter superclass; get(index) reads it directly.
     */
    private List<Rooms> rooms;

    public RoomsAdapter(Context context, int resource, List<Rooms> room) {
        super(context, resource, room);
        this.resource = resource;
        this.rooms = room;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Rooms rooms = getItem(position);


        LinearLayout roomView ;

        // The layout is inflated into a new LinearLayout wrapper, so a recycled convertView is
        // always such a wrapper and the cast below holds.
        if (convertView == null) {
            roomView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, roomView, true);
        } else {
            roomView = (LinearLayout) convertView;
        }

        TextView tvRN = (TextView) roomView.findViewById(R.id.roomNumber);
        TextView tvGuestName = (TextView)roomView.findViewById(R.id.guestName);
        TextView tvVip = (TextView)roomView.findViewById(R.id.vip);
        TextView tvMaid = (TextView)roomView.findViewById(R.id.maid);
        TextView tvCurrentStatus = (TextView)roomView.findViewById(R.id.currentstatus);

        // String concatenation turns a null value into the text "null"; maid and current are set
        // directly.
        tvRN.setText(new String("" + rooms.getRoomNumber()));
        tvGuestName.setText(new String("" + rooms.getGuestName()));
        tvVip.setText(new String("" + rooms.getVip()));
        tvMaid.setText(rooms.getjMaid());
        tvCurrentStatus.setText(rooms.getCurrent());
        // status icon, cleared for unknown codes
        ImageView iIcon = (ImageView) roomView.findViewById(R.id.img);
        String selectIcon = rooms.getRoomStatus().toString();



        // Cleared first because a recycled row may still show the previous room's icon. A status
        // code that matches none of the exact, case-sensitive checks below leaves the icon blank.
        iIcon.setImageResource(0);
        if(selectIcon.equals("")) {
            iIcon.setImageResource(0);
        }
        if (selectIcon.equals("VC")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_vc);
        }
        if (selectIcon.equals("VD")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_vd);
        }
        if (selectIcon.equals("VP")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_vp);
        }
        if (selectIcon.equals("OC")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_oc);
        }
        if (selectIcon.equals("OD")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_od);
        }
        if (selectIcon.equals("VI")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_vi);
        }
        if (selectIcon.equals("VCI")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_vci);
        }
        if (selectIcon.equals("OI")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_oi);
        }
        if (selectIcon.equals("OCI")) {
            iIcon.setImageResource(R.mipmap.ic_launcher_oci);
        }

        return roomView;
    }

    /**
     * Reads the backing list directly, the same element that getItem returns for that index.
     */
    public Rooms get(int index) {
        return rooms.get(index);
    }


}
