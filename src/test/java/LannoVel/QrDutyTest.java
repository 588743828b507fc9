/*
 * Drives the MainActivityQR screen through the shared test base. Each test logs in, shows the
 * screen in the container, clicks its image buttons, and then checks the list rows, the server's
 * recorded postings or the latest toast. The first test covers one room typed into the field and
 * one room returned by a scan activity. The second test stops the server before a post is made.
 */
package LannoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class QrDutyTest extends AppTestBase {

    @Test
    public void typedAndScannedRoomsAreListedAndPosted() {
        login("mary", "1234");
        show(new MainActivityQR());
        View screen = shown().getView();
        EditText room = screen.findViewById(R.id.roomNumber);
        room.setText("1203");
        // With the room field filled, imageButton2 must post an In duty (status=1) and
        // imageButton3 an Exit duty (status=2) for that room, as the postings check below
        // requires.
        screen.findViewById(R.id.imageButton2).performClick();
        screen.findViewById(R.id.imageButton3).performClick();
        // With the field cleared, the next imageButton2 click must start a scan activity for its
        // result instead of posting, and the test reads that started intent back.
        room.setText("");
        screen.findViewById(R.id.imageButton2).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Delivering RESULT_OK with a SCAN_RESULT extra of 1205 must add the third row and the
        // third posting, both for room 1205 as In.
        shadowOf(activity()).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1205"));

        ListView list = screen.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(list.getItemAtPosition(i)).append('\n');
        }
        // The lookaheads accept the three rows in any order. The Exit row has two spaces before
        // Exit, so the pattern matches that row text exactly.
        assertTrue(rows.toString(), rows.toString().matches(
                "(?s)(?=.*Room: 1203 - In )(?=.*Room: 1203 -  Exit )(?=.*Room: 1205 - In ).*"));
        assertTrue(server.postings().containsAll(java.util.List.of(
                "posting.php mode=housekeeping room_no=1203 status=1 duty=In maid_id=mary -> Success",
                "posting.php mode=housekeeping room_no=1203 status=2 duty=Exit maid_id=mary -> Success",
                "posting.php mode=housekeeping room_no=1205 status=1 duty=In maid_id=mary -> Success")));
    }

    @Test
    public void aPostThatCannotReachTheServerIsReported() {
        login("mary", "1234");
        show(new MainActivityQR());
        View screen = shown().getView();
        ((EditText) screen.findViewById(R.id.roomNumber)).setText("1203");
        // With the server stopped, the click's post cannot succeed, so the latest toast must begin
        // with the error text.
        server.stop();
        screen.findViewById(R.id.imageButton2).performClick();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error Posting!!"));
    }
}
