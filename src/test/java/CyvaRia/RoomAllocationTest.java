/*
 * Checks that a task chosen from the CyvaRia roster opens its form for the tapped room, and that
 * posting it returns to the roster with that task marked done. roster waits for CyvaRia and its
 * loaded adapter, so it also serves to wait for the return after a post. tapRoomAndChoose clicks a
 * row, then an entry of the dialog that the row opens. Both tests rely on the roster the test
 * server sends after login as mary.
 */
package CyvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import RoomStatus.MaidStatus;
import RoomStatus.PostRoomStatus;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import org.junit.Test;

public class RoomAllocationTest extends AppTestBase {

    /** Waits until CyvaRia is shown with its roster loaded; returns the roster list. */
    private ListView roster() throws Exception {
        idleUntil(() -> shown() instanceof CyvaRia
                && ((ListView) shown().getView().findViewById(R.id.jobs_list)).getAdapter() != null);
        return (ListView) shown().getView().findViewById(R.id.jobs_list);
    }

    /** Taps the roster row and picks the task from the dialog it offers. */
    private void tapRoomAndChoose(int row, int task) throws Exception {
        ListView roster = roster();
        // The last two arguments are position and id, both given the row index.
        roster.performItemClick(roster.getAdapter().getView(row, null, roster), row, row);
        ListView tasks = ((AlertDialog) latestDialog()).getListView();
        tasks.performItemClick(tasks.getAdapter().getView(task, null, tasks), task, task);
        idle();
    }

    @Test
    public void roomStatusPostedFromTheRosterMarksItsTaskAndReturnsToTheRoster() throws Exception {
        login("mary", "1234");
        show(new CyvaRia());
        assertEquals("roomstatus:pending,minibar:pending,linen:pending",
                ((RosterItem) roster().getAdapter().getItem(0)).getProgressStatus());
        turn();
        assertTrue(shown() instanceof CyvaRia);

        // Task 0 is room status: it sets the active room and opens MaidStatus on its third page,
        // index 2.
        tapRoomAndChoose(0, 0);
        assertEquals("1203", Globals.getInstance().getActiveRoomNo());
        assertTrue(shown() instanceof MaidStatus);
        assertEquals(2, ((ViewPager) shown().getView().findViewById(R.id.pager)).getCurrentItem());

        View post = null;
        for (Fragment f : shown().getChildFragmentManager().getFragments()) {
            if (f instanceof PostRoomStatus) {
                post = f.getView();
            }
        }
        assertEquals("1203", ((EditText) post.findViewById(R.id.editRoom)).getText().toString());
        // The status chosen here must come back on the roster row as OC.
        post.findViewById(R.id.radio_RS3).performClick();
        post.findViewById(R.id.buttonSubmit).performClick();

        RosterItem room = (RosterItem) roster().getAdapter().getItem(0);
        assertEquals("1203", room.getRoomNumber());
        assertEquals("OC", room.getStatus());
        assertEquals("roomstatus:done,minibar:pending,linen:pending", room.getProgressStatus());
    }

    @Test
    public void linenPostedFromTheRosterMarksItsTaskAndReturnsToTheRoster() throws Exception {
        login("mary", "1234");
        show(new CyvaRia());
        ListView roster = roster();
        roster.performItemClick(roster.getAdapter().getView(0, null, roster), 0, 0);
        // Cancelling the dialog must leave no active room, so the later choice starts clean.
        latestDialog().cancel();
        assertEquals("", Globals.getInstance().getActiveRoomNo());
        // Row 1 is room 1206 and task 2 is linen, as the prefilled room number shows.
        tapRoomAndChoose(1, 2);
        View linen = shown().getView();
        assertEquals("1206", ((EditText) linen.findViewById(R.id.linen_roomNumber)).getText().toString());
        ListView items = (ListView) linen.findViewById(R.id.linen_itemListView);
        // Taps the plus on the first linen item so the submitted form carries an item.
        items.getAdapter().getView(0, null, items).findViewById(R.id.linenplusimg).performClick();
        linen.findViewById(R.id.linen_sumbitpost).performClick();

        // Room 1206 has no minibar task, so its progress lists only room status and linen.
        assertEquals("roomstatus:pending,linen:done",
                ((RosterItem) roster().getAdapter().getItem(1)).getProgressStatus());
    }
}
