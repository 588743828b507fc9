/*
 * Renders each Rooms item as a row showing its room number and guest name. New rows are inflated
 * into a LinearLayout, and recycled rows are reused as they are.
 */
package RoomStatus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.R;

import java.util.List;

public class GuestNameAdapter extends ArrayAdapter<Rooms>{
	private int resource;
	private List<Rooms> rooms;

	public GuestNameAdapter(Context context, int resource, List<Rooms> room) {
		super(context, resource, room);
		this.resource = resource;
		// Keeps the same list reference passed to the superclass, so get(index) and
		// getItem(position) see the same items.
		this.rooms=room;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
		Rooms rooms = getItem(position);

		if (convertView == null) {
			// Wrapping every inflated row in a LinearLayout is what lets the cast on a recycled
			// convertView succeed.
			itemView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext()
					.getSystemService(inflater);
			li.inflate(resource, itemView, true);
		} else {
			itemView = (LinearLayout) convertView;
		}

		TextView tvRN = (TextView) itemView.findViewById(R.id.roomNumber);
		TextView tvGuestName = (TextView) itemView.findViewById(R.id.guestname);

		// The empty-string concatenation turns a null value into the text "null" rather than
		// throwing.
		tvRN.setText(new String("" + rooms.getRoomNumber()));
		tvGuestName.setText(new String("" + rooms.getGuestName()));

		return itemView;
	}

	public Rooms get(int index) {
		return rooms.get(index);
	}
}
