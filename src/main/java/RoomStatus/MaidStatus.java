/*
 * Hosts a tabbed pager of room-status screens, with labels in the current language. It adds two
 * tabs, plus a third posting tab when the posting right is below 5, and sizes the PagerAdapter to
 * that tab count. A page-change listener and a tab-selected listener keep the tabs and pager in
 * step in both directions. A Globals flag can open the third page after a posting, and pausing
 * cancels the shared Globals timer.
 */
package RoomStatus;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.util.Timer;

public class MaidStatus extends Fragment {
	View view;
	PagerAdapter adapter;
	String maid;
	TabLayout tabLayout;
	ViewPager viewPager;
	String username;
	/**
	 * The default is overwritten by getGlobalsVariable; a non-numeric stored right makes parseInt
	 * throw NumberFormatException.
	 */
	int right=2;
	String ipaddress;
	String currentLanguage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.maidstatus, container, false);
		getGlobalsVariable();
		tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);
		// Clearing first stops tabs from doubling when the view is recreated.
		tabLayout.removeAllTabs();

		if  (currentLanguage=="hk") {
			tabLayout.addTab(tabLayout.newTab().setText("房間狀態"));
			tabLayout.addTab(tabLayout.newTab().setText("客人名稱"));
			if (right<5) {
				tabLayout.addTab(tabLayout.newTab().setText("提交房間狀態"));
			}
		}

		if  (currentLanguage=="en") {
			tabLayout.addTab(tabLayout.newTab().setText("Room Status"));
			tabLayout.addTab(tabLayout.newTab().setText("Guest Name"));
			if (right<5) {
				tabLayout.addTab(tabLayout.newTab().setText("Post Room Status"));
			}
		}

		if  (currentLanguage=="cn") {
			tabLayout.addTab(tabLayout.newTab().setText("房间状态"));
			tabLayout.addTab(tabLayout.newTab().setText("客人名称"));
			if (right<5) {
				tabLayout.addTab(tabLayout.newTab().setText("提交房间状态"));
			}
		}

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// The count is read after tabs are added, so pages match tabs; an unrecognised language
		// gives zero of each.
		adapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
		// A limit of 3 keeps all pages alive when switching tabs.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		Globals g = Globals.getInstance();
		if (g.getCyvaRiaFragmentAfterPosting()) {
			// Index 2 is the posting page; with only two tabs, ViewPager clamps this to the last
			// page.
			viewPager.setCurrentItem(2);
		}

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
		});

		return view;
	}

	public void getGlobalsVariable(){
		Globals g = Globals.getInstance();
		g.setOnJobDispatchPage(false);
		maid=g.getUserId();
		right=Integer.parseInt(g.getRoomStatusPostingRight());
		ipaddress=g.getAppServerIp();
		currentLanguage=g.getLanguage();
	}

	@Override
	public void onPause() {
		super.onPause();
		Globals g = Globals.getInstance();
		// Timer.cancel is permanent, so later scheduling needs a new Timer in Globals.
		Timer timer = g.getTimer();
		if (timer!=null) {
			timer.cancel();
		}

	}
}
