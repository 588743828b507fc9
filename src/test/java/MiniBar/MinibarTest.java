/*
 * Covers the Minibar screen. open() logs in, shows the screen and enters a room by firing the
 * keyboard's Done action, after which the guest name and the total field's enabled state are
 * checked. Items are added by selecting spinner positions, and quantities change through the
 * basket rows' plus and minus images. Each test then checks the total, the server's postings or
 * the texts shown in the window. Server settings such as postingMode are set before open(), so
 * they are already in place when the app logs in and the screen loads.
 */
package MiniBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.R;

import java.time.Duration;

import org.junit.Test;

public class MinibarTest extends AppTestBase {

    @Test
    public void twoItemsWithQuantitiesPostAsMinibarItem() {
        View screen = open("1203");
        assertEquals("Chan Tai Man", text(screen, R.id.guestName));
        // In the default mode the total is computed from the basket, so the field must be
        // disabled. The PostingByTotal test expects the opposite.
        assertFalse(screen.findViewById(R.id.etTotal).isEnabled());
        pick(screen, 1);
        pick(screen, 2);
        ListView basket = screen.findViewById(R.id.itemListView);
        // Plus on row 0 raises the first picked item to two units. The expected total of 80.0
        // covers Coke x2 and Orange Juice x1.
        basket.getAdapter().getView(0, null, basket).findViewById(R.id.plusimg).performClick();
        // Without this frame, the total field would be read before the basket's rows are redrawn.
        redraw();
        assertEquals("80.0", text(screen, R.id.etTotal));
        screen.findViewById(R.id.sumbitpost).performClick();
        assertTrue(server.postings().contains("posting.php mode=minibar_item room_no=1203"
                + " items=\"Coke x2, Orange Juice x1\" total=80.0 maid_id=mary -> Success"));
        // After a successful post the basket must be empty.
        assertEquals(0, basket.getCount());
    }

    @Test
    public void takingTheLastOneOfAnItemOffTakesItOutOfTheTotal() {
        View screen = open("1203");
        pick(screen, 1);
        pick(screen, 5);
        ListView basket = screen.findViewById(R.id.itemListView);
        // Row 0 holds a single unit, so minus must remove the row and its price. The 50.0 left is
        // the price of the item at spinner position 5 alone.
        basket.getAdapter().getView(0, null, basket).findViewById(R.id.minusimg).performClick();
        assertEquals(1, basket.getCount());
        assertEquals("50.0", text(screen, R.id.etTotal));
    }

    @Test
    public void aTypedTotalPostsAsMinibarTotalWhenTheModeAllowsIt() {
        // PostingByTotal is set before open(), so the screen enables the typed total and posts
        // mode=minibar_total with no item list.
        server.setSetting("postingMode", "PostingByTotal");
        View screen = open("1501");
        assertTrue(screen.findViewById(R.id.etTotal).isEnabled());
        ((EditText) screen.findViewById(R.id.etTotal)).setText("120");
        screen.findViewById(R.id.sumbitpost).performClick();
        assertTrue(server.postings().contains(
                "posting.php mode=minibar_total room_no=1501 total=120 maid_id=mary -> Success"));
    }

    @Test
    public void aChargeTheServerFailsIsKeptAndNotReportedAsPosted() {
        server.setSetting("postingMode", "PostingByTotal");
        View screen = open("1501");
        // Submits with the total left empty. The posting carries no total and the server answers
        // Error, so the room stays entered and no success text appears.
        screen.findViewById(R.id.sumbitpost).performClick();
        idle();
        assertTrue(server.postings().contains("posting.php mode=minibar_total room_no=1501 maid_id=mary -> Error"));
        assertEquals("1501", text(screen, R.id.roomNumber));
        assertFalse(texts(activity().getWindow().getDecorView()).contains("Posted Sucessfully"));
    }

    @Test
    public void anUnknownRoomIsRefused() {
        // Room 9999 is unknown to the server, so the submit must show the wrong-room message
        // instead of posting.
        View screen = open("9999");
        pick(screen, 1);
        screen.findViewById(R.id.sumbitpost).performClick();
        idle();
        assertTrue(texts(activity().getWindow().getDecorView()).contains("Wrong room number."));
    }

    /** Logs in, shows MiniBar as the drawer does and enters the room as the keyboard's Done does. */
    private View open(String room) {
        login("mary", "1234");
        show(new Minibar());
        View screen = shown().getView();
        EditText roomNumber = screen.findViewById(R.id.roomNumber);
        roomNumber.setText(room);
        roomNumber.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return screen;
    }

    /** Lets a frame pass, in which the basket redraws its rows and so updates the total. */
    private static void redraw() {
        // Advances the main looper's clock by 100 ms and runs the tasks that become due, including
        // delayed ones. Plain idle() runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Each selection must add that item to the basket. idle() runs the queued main-looper work,
     * such as the selection callback.
     */
    private static void pick(View screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(position);
        idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Joins the text of every TextView in the tree, each followed by a space, so callers can use
     * contains. Views that are neither a TextView nor a ViewGroup add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
