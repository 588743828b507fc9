/*
 * Tests the MaidStatus screen, whose child fragments include the RoomStatus, GuestName and
 * PostRoomStatus pages, against the server's room, guest and posting answers. tab() finds a page's
 * view through the shown fragment's child fragment manager. icon() reads which resource a row's
 * image was created from, and texts() flattens a view tree's text for contains checks. The tests
 * cover listing, prefix search, guest lookup, status posting with validation, language-dependent
 * button labels, leaving while loads run, and a failed refresh. The room list refreshes on a
 * Globals timer, so the @After method cancels that timer after every test.
 */
package RoomStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import org.junit.After;
import org.junit.Test;

public class RoomStatusTest extends AppTestBase {

    @Test
    public void listsSearchesFindsGuestsAndPostsAStatusTheListThenShows() throws Exception {
        login("mary", "1234");
        show(new MaidStatus());
        ListView rooms = tab(RoomStatus.class).findViewById(R.id.jobs_list);
        idleUntil(() -> rooms.getCount() == 8);
        // Row 2's icon must be the OD one, matching the status the server reports for that room.
        assertEquals(R.mipmap.ic_launcher_od, icon(rooms, 2));
        // After the rotation the container must still show a MaidStatus. The later steps reach the
        // pages through tab(), so they use whichever pages are current.
        turn();
        assertTrue(shown() instanceof MaidStatus);
        ((EditText) tab(RoomStatus.class).findViewById(R.id.etSearch)).setText("15");
        assertEquals(1, rooms.getCount());
        // Tapping the one remaining room must open a dialog that names its guest.
        shadowOf(rooms).performItemClick(0);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Peter Wong"));

        View guests = tab(GuestName.class);
        ((EditText) guests.findViewById(R.id.etSearch)).setText("chan");
        // Guest search starts on the button press and loads asynchronously, hence the wait for two
        // results.
        guests.findViewById(R.id.btSearch).performClick();
        ListView found = guests.findViewById(R.id.lvresult);
        idleUntil(() -> found.getCount() == 2);
        assertEquals("1203 Chan Mei Ling", texts(found.getAdapter().getView(1, null, found)).trim());

        View post = tab(PostRoomStatus.class);
        EditText room = post.findViewById(R.id.editRoom);
        View submit = post.findViewById(R.id.buttonSubmit);
        // For an unknown room, choosing a status must show the wrong-room text and disable submit.
        // A known room with a status enables it again.
        room.setText("9999");
        post.findViewById(R.id.radio_RS1).performClick();
        assertEquals("Wrong room number", ((TextView) post.findViewById(R.id.editText1)).getText().toString());
        assertFalse(submit.isEnabled());
        room.setText("1201");
        post.findViewById(R.id.radio_RS4).performClick();
        assertTrue(submit.isEnabled());
        // The room is changed to 1299 after the button was enabled, so the submit reaches the
        // server and the failure message must appear.
        room.setText("1299");
        submit.performClick();
        idle();
        assertTrue(texts(activity().getWindow().getDecorView()).contains("Posting Failed"));
        // Re-enters 1201 with Done before submitting. The posting must carry the new code OD
        // together with was=VC, the room's status before the post.
        room.setText("1201");
        room.onEditorAction(EditorInfo.IME_ACTION_DONE);
        submit.performClick();
        assertTrue(server.postings().contains(
                "posting.php mode=maid_status room_no=1201 status_code=OD was=VC maid_id=mary -> Success"));

        // A new MaidStatus reloads the list, and row 0 must now show the OD icon for the status
        // just posted.
        show(new MaidStatus());
        ListView again = tab(RoomStatus.class).findViewById(R.id.jobs_list);
        idleUntil(() -> again.getCount() == 8);
        assertEquals(R.mipmap.ic_launcher_od, icon(again, 0));
        // the earlier screen's tab pages went with it
        assertTrue(activity().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof RoomStatus));
    }

    @Test
    public void searchMatchesOnlyTheStartOfTheRoomNumber() throws Exception {
        login("mary", "1234");
        show(new MaidStatus());
        ListView rooms = tab(RoomStatus.class).findViewById(R.id.jobs_list);
        idleUntil(() -> rooms.getCount() == 8);
        ((EditText) tab(RoomStatus.class).findViewById(R.id.etSearch)).setText("50");
        assertEquals(0, rooms.getCount());
    }

    @Test
    public void roomStatusSettingsLabelTheButtonsAndTheClassHidesThoseItDoesNotAllow() {
        login("ann", "1234");
        Globals.getInstance().setLanguage("hk"); // as the login dialog's 繁體中文 does
        show(new MaidStatus());
        View post = tab(PostRoomStatus.class);
        assertEquals("住客未清潔", ((TextView) post.findViewById(R.id.radio_RS4)).getText().toString());
        assertEquals(View.VISIBLE, post.findViewById(R.id.radio_RS4).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.radio_RS5).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.radio_RS7).getVisibility());
    }

    @Test
    public void leavingWhileTheRoomsOrASearchLoadIsSafeAndAFailedGuestLookupSaysSo() throws Exception {
        login("mary", "1234");
        // Commits directly instead of through show(), so the main looper is not idled. The measure
        // call below then runs the first layout pass by hand.
        activity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, new MaidStatus()).commitNow();
        // its first layout pass adds the tab pages, and the room list starts loading
        shown().getView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The room load has started. Replacing the screen, then sleeping and idling, lets its
        // result arrive after the screen is gone, and the test passes only if nothing throws.
        show(new Fragment()); // the user goes to another screen before the rooms arrive
        Thread.sleep(1000);
        idle();

        show(new MaidStatus());
        ListView rooms = tab(RoomStatus.class).findViewById(R.id.jobs_list);
        idleUntil(() -> rooms.getCount() == 8);
        server.stop();
        // With the server stopped, tapping a room must show the network problem text in a dialog
        // instead of guest details.
        shadowOf(rooms).performItemClick(2);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Network connection problem"));
        tab(GuestName.class).findViewById(R.id.btSearch).performClick();
        // The guest search has just started. As before, its answer is let in only after MaidStatus
        // has been replaced.
        show(new Fragment()); // again before the search's answer
        Thread.sleep(1000);
        idle();
    }

    @Test
    public void aRoomTappedWhileTheListRefreshesOpensAndAFailedRefreshKeepsTheRooms() throws Exception {
        login("mary", "1234");
        show(new MaidStatus());
        ListView rooms = tab(RoomStatus.class).findViewById(R.id.jobs_list);
        idleUntil(() -> rooms.getCount() == 8);
        server.stop();
        // Sleeps past the 30 s refresh period, so a refresh against the stopped server runs around
        // the moment the room is tapped.
        Thread.sleep(31000); // the list refreshes every 30 s; the user taps while it does
        shadowOf(rooms).performItemClick(2);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Network connection problem"));
        // The failed refresh must report the problem in the window and still keep all eight rooms.
        idleUntil(() -> texts(activity().getWindow().getDecorView()).contains("Network connection problem"));
        assertEquals(8, rooms.getCount());
    }

    /** Stops the list's 30 s refresh, whose timer thread would outlive the test. */
    @After
    public void stopRefresh() {
        // AppTestBase clears the Globals instance before each test, so the timer cancelled here
        // belongs to the test that just ran.
        Globals.getInstance().getTimer().cancel();
    }

    /** The view of the newest tab of that class in the shown screen's pager. */
    private View tab(Class<? extends Fragment> type) {
        // Keeps overwriting on each match, so the last page of that type in the list wins. Returns
        // null when none matches.
        View found = null;
        for (Fragment f : shown().getChildFragmentManager().getFragments()) {
            found = type.isInstance(f) ? f.getView() : found;
        }
        return found;
    }

    private static int icon(ListView list, int row) {
        ImageView img = list.getAdapter().getView(row, null, list).findViewById(R.id.img);
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which the tests compare with R.mipmap ids.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    /**
     * Each TextView's text plus a space, joined in tree order. Views that are neither a TextView
     * nor a ViewGroup add nothing.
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
