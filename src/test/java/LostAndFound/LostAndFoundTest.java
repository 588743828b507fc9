/*
 * Tests the MainLostAndFound screen, whose item and location lists load asynchronously. open()
 * logs in, shows the screen, keeps both ListViews in fields and waits until they hold 3 items and
 * 5 locations. The helpers read a row's status from a newly built row view, type a description and
 * press submit, and search a view tree for an exact text. One test records a new item and checks
 * that it is listed as not claimed. The other checks that a blank description is refused and
 * nothing is posted.
 */
package LostAndFound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.R;

import org.junit.Test;

public class LostAndFoundTest extends AppTestBase {

    private ListView items, locations;

    private void open() throws Exception {
        login("mary", "1234");
        show(new MainLostAndFound());
        items = (ListView) shown().getView().findViewById(R.id.lost_itemListView);
        locations = (ListView) shown().getView().findViewById(R.id.lost_locationListView);
        // Both counts must be reached before any test step, because the helpers index rows that
        // exist only after the loads finish. Otherwise idleUntil fails after its timeout.
        idleUntil(() -> items.getAdapter().getCount() == 3 && locations.getAdapter().getCount() == 5);
    }

    private String status(int row) {
        return ((TextView) items.getAdapter().getView(row, null, items).findViewById(R.id.loststatus))
                .getText().toString();
    }

    private void submit(String description) {
        ((TextView) shown().getView().findViewById(R.id.lost_etItem)).setText(description);
        shown().getView().findViewById(R.id.lost_submit).performClick();
    }

    /**
     * Searches depth first. A TextView matches when its text equals the given one exactly, a
     * ViewGroup matches when any child does, and any other view gives false.
     */
    private static boolean showsText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordedItemIsListedAsNotClaimed() throws Exception {
        open();
        assertEquals("CLAIMED", status(1));
        // Picks location position 2, which the expected posting names as Ballroom.
        locations.performItemClick(null, 2, 2);
        submit("Blue scarf");
        // The new item appears only after the list reloads, so the test waits for a fourth row.
        // That row sits at index 3, and its posting carries itemId 4.
        idleUntil(() -> items.getAdapter().getCount() == 4);
        assertTrue(server.postings().contains(
                "posting_lostandfound.php lostItem=\"Blue scarf\" location=Ballroom maid_id=mary itemId=4 -> Success"));
        assertEquals("Blue scarf", ((Item) items.getAdapter().getItem(3)).getItemDesc());
        assertEquals("NOT CLAIM", status(3));
    }

    @Test
    public void emptyDescriptionIsRefused() throws Exception {
        open();
        locations.performItemClick(null, 0, 0);
        // A description of only spaces must count as empty: the refusal text appears in the window
        // and no lost-and-found posting is recorded.
        submit("  ");
        idle();
        assertTrue(showsText(activity().getWindow().getDecorView(), "Please input item."));
        assertFalse(server.postings().stream().anyMatch(p -> p.startsWith("posting_lostandfound.php")));
    }
}
