/*
 * Supplies the fragment for each tab of a pager: getItem builds a new fragment for positions 0 to
 * 5, and getCount reports the tab count passed to the constructor.
 */
package CaldeZo;

import LostAndFound.MainLostAndFound;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The tab count is fixed at construction, and getCount returns it unchanged, so the pager only
     * asks getItem for positions below it.
     */
    int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            //  All
            case 0:
                AllMessage tab1 = new AllMessage();
                return tab1;
            //  Pend
            case 1:
                Pend tab2 = new Pend();
                return tab2;
            //  Adhoc
            case 2:
                Adhoc tab3 = new Adhoc();
                return tab3;
            //  Pms
            case 3:
                Pms tab4 = new Pms();
                return tab4;
            //  Done
            case 4:
                Done tab5 = new Done();
                return tab5;
            //  Lost and found
            case 5:
                MainLostAndFound tab6 = new MainLostAndFound();
                return tab6;

            // Any position outside 0 to 5 yields no fragment.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

}
