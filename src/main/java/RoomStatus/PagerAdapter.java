/*
 * Builds the three room-status tabs for a FragmentStatePagerAdapter: position 0 gives RoomStatus,
 * 1 GuestName and 2 PostRoomStatus, each a new instance. getCount returns the count passed in, and
 * any position past 2 gives null.
 */
package RoomStatus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
	int mNumOfTabs;

	public PagerAdapter(FragmentManager fm, int NumOfTabs) {
		super(fm);
		this.mNumOfTabs = NumOfTabs;
	}

	@Override
	public Fragment getItem(int position) {

		switch (position) {
		case 0:
			RoomStatus tab1 = new RoomStatus();
			return tab1;
		case 1:
			GuestName tab3 = new GuestName();
			return tab3;
		case 2:
			PostRoomStatus tab2 = new PostRoomStatus();
			return tab2;
		default:
			return null;
		}
	}

	@Override
	public int getCount() {
		return mNumOfTabs;
	}
}
