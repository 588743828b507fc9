/*
 * Exercises the Linen screen. After logging in and showing it, the tests click the plus and minus
 * images on row views newly built by the adapter, then check the total field and the server's
 * postings. Each test expects four linen items, where row 0 posts as Bath Towel and row 2 as Bed
 * Sheet.
 */
package Linen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.R;

import org.junit.Test;

public class LinenTest extends AppTestBase {

    @Test
    public void quantitiesAndTotalPostOnlyTheItemsCounted() {
        login("mary", "1234");
        show(new Linen());
        View screen = shown().getView();
        ListView items = screen.findViewById(R.id.linen_itemListView);
        assertEquals(4, items.getCount());
        ((EditText) screen.findViewById(R.id.linen_roomNumber)).setText("1203");
        plus(items, 0);
        plus(items, 0);
        plus(items, 2);
        // Two plus clicks on row 0 and one on row 2 give 2 + 1 = 3. The posting then lists only
        // those two items, each with its count.
        assertEquals("3", ((TextView) screen.findViewById(R.id.linen_etTotal)).getText().toString());
        screen.findViewById(R.id.linen_sumbitpost).performClick();
        assertTrue(server.postings().contains(
                "posting_linen.php room_no=1203 items=\"Bath Towel x2, Bed Sheet x1\" maid_id=mary -> Success"));
    }

    @Test
    public void minusOnAnEmptyRowAndARetryAfterAFailedPostSendTheCountsOnce() throws Exception {
        login("mary", "1234");
        show(new Linen());
        View screen = shown().getView();
        ListView items = screen.findViewById(R.id.linen_itemListView);
        ((EditText) screen.findViewById(R.id.linen_roomNumber)).setText("1203");
        plus(items, 0);
        plus(items, 0);
        // Minus on row 1, which was never raised, must leave the total at 2 and not lower it.
        items.getAdapter().getView(1, null, items).findViewById(R.id.linenminusimg).performClick();
        assertEquals("2", ((TextView) screen.findViewById(R.id.linen_etTotal)).getText().toString());
        // The first submit hits a stopped server. A new server on the same port takes the retry,
        // and exactly one linen posting with the unchanged counts must be recorded.
        server.stop();
        screen.findViewById(R.id.linen_sumbitpost).performClick();
        server = AppServer.start(9001);
        screen.findViewById(R.id.linen_sumbitpost).performClick();
        assertEquals(java.util.List.of("posting_linen.php room_no=1203 items=\"Bath Towel x2\" maid_id=mary -> Success"),
                server.postings().stream().filter(line -> line.startsWith("posting_linen")).toList());
    }

    /**
     * Builds a new row view for that position and clicks its plus image. The test never attaches
     * the returned view to the list, so the click must reach state the adapter shares with the
     * screen.
     */
    private static void plus(ListView items, int row) {
        items.getAdapter().getView(row, null, items).findViewById(R.id.linenplusimg).performClick();
    }
}
