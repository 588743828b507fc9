/*
 * Tests MainActivity's navigation drawer. tap() finds a title's position in navTitlesChanged,
 * scrolls the RecyclerView there, checks that the bound row shows the title, clicks it, and waits
 * until no progress dialog is showing. One test walks the screen rows and checks the container's
 * fragment class after each, then checks two rows that leave the screen unchanged and the Exit
 * row. The other test enters days in the Setting dialog and checks that only a whole number is
 * saved to SharedPreferences and restored into Globals.
 */
package hk.com.peltalia.iconnectv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CaldeZo.CaldeZo;
import CyvaRia.CyvaRia;
import ElreTec.ElreTec;
import LannoVel.MainActivityQR;
import Linen.Linen;
import LostAndFound.MainLostAndFound;
import MiniBar.Minibar;
import RoomStatus.MaidStatus;
import TelleNex.TelleNex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DrawerTest extends AppTestBase {

    /** Taps the drawer row of the title as a user would, once the screen's loading is over. */
    private ImageView tap(String title) throws Exception {
        // A title missing from the drawer gives -1 here, and the test then fails when the row is
        // looked up.
        int position = Arrays.asList(activity().navTitlesChanged).indexOf(title);
        RecyclerView rv = (RecyclerView) activity().findViewById(R.id.recyclerView);
        // Scrolling and idling first lays out the row, since only a bound row has a view holder to
        // click.
        rv.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertEquals(title, ((TextView) holder.itemView.findViewById(R.id.navTitle)).getText().toString());
        holder.itemView.performClick();
        // Waits while the latest dialog is a showing ProgressDialog, so a screen that loads on
        // opening has finished first.
        idleUntil(() -> !(latestDialog() instanceof ProgressDialog && latestDialog().isShowing()));
        return (ImageView) holder.itemView.findViewById(R.id.navIcon);
    }

    @Test
    public void eachRowOpensItsScreenAndExitFinishes() throws Exception {
        login("mary", "1234");
        int atLogin = activity().getSupportFragmentManager().getFragments().size();
        Map<String, Class<? extends Fragment>> screens = new LinkedHashMap<>();
        screens.put("Room Allocation", CyvaRia.class);
        screens.put("Room Status", MaidStatus.class);
        screens.put("MiniBar", Minibar.class);
        screens.put("Linen Records", Linen.class);
        screens.put("Adhoc Message", TelleNex.class);
        screens.put("QR Duty In/Out", MainActivityQR.class);
        screens.put("Create Job", ElreTec.class);
        screens.put("Lost and found", MainLostAndFound.class);
        screens.put("Job Dispatch", CaldeZo.class);
        for (Map.Entry<String, Class<? extends Fragment>> e : screens.entrySet()) {
            tap(e.getKey());
            assertSame(e.getKey(), e.getValue(), shown().getClass());
        }
        // Opening nine screens in turn must leave as many fragments as at login, so each replace
        // must drop the previous screen.
        assertEquals(atLogin, activity().getSupportFragmentManager().getFragments().size());
        Fragment before = shown();
        tap("Upload Photo/Video");
        tap("Add DM Log");
        // Upload Photo/Video and Add DM Log must leave the same fragment in the container.
        assertSame(before, shown());
        ImageView exitIcon = tap("Exit");
        // The Exit row's icon must come from ic_nav_exit, and tapping that row must finish the
        // activity.
        assertEquals(R.drawable.ic_nav_exit, shadowOf(exitIcon.getDrawable()).getCreatedFromResId());
        assertTrue(activity().isFinishing());
    }

    @Test
    public void settingKeepsWholeDaysForRestorePrefs() throws Exception {
        login("mary", "1234");
        SharedPreferences prefs = activity().getSharedPreferences("username", Context.MODE_PRIVATE);
        tap("Setting");
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText days = (EditText) dialog.findViewById(R.id.deletehistoryday);
        // 2.5 must be refused with a message, with the dialog left open and nothing written to the
        // preferences.
        days.setText("2.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a whole number of days.",
                ((TextView) dialog.findViewById(R.id.errorMessage)).getText().toString());
        assertFalse(prefs.contains("deletehistoryday"));
        days.setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Globals is set to 7 first, so reading 30 after restorePrefs shows the value came from
        // the saved preferences.
        Globals.getInstance().setDeletehistoryday(7);
        activity().restorePrefs();
        assertEquals(30, Globals.getInstance().getDeleteHistoryDay());
    }
}
