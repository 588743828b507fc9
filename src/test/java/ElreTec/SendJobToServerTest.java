/*
 * Creates jobs through ElreTec and checks, through the test server's postings log, what reached
 * posting_job.php. Each test picks a location mode in ElreTec's first dialog, then a room or a
 * common area from the property, floor and location spinners. pickJobAndSend then searches, checks
 * the first result and passes through the SendJobToServer screen, waiting for ElreTec to return.
 * The last test shows that pausing and resuming before Next leaves ElreTec shown.
 */
package ElreTec;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.R;

import org.junit.Test;

public class SendJobToServerTest extends AppTestBase {

    private View find(int id) {
        return shown().getView().findViewById(id);
    }

    /** Searches the jobs, checks the first one, presses Next, then Send, and waits for ElreTec. */
    private void pickJobAndSend(String words) throws Exception {
        ((EditText) find(R.id.etSearch)).setText(words);
        find(R.id.btSearch).performClick();
        ((ListView) find(R.id.listView)).performItemClick(null, 0, 0);
        // R.id.button is Next on the search screen and Send on SendJobToServer, so the same id is
        // clicked twice.
        find(R.id.button).performClick();
        idle();
        assertTrue(shown() instanceof SendJobToServer);
        find(R.id.button).performClick();
        idleUntil(() -> shown() instanceof ElreTec);
    }

    @Test
    public void jobForAGuestRoomReachesTheServer() throws Exception {
        login("mary", "1234");
        show(new ElreTec());
        latestDialog().findViewById(R.id.buttonRoom).performClick();
        ((EditText) find(R.id.etRoom)).setText("1203");
        find(R.id.btSearch).performClick();
        ((ListView) find(R.id.listView)).performItemClick(null, 0, 0);
        pickJobAndSend("towels");
        // The server's full postings are the failure message, so a mismatch shows what was
        // actually sent.
        assertTrue(server.postings().toString(), server.postings().contains("posting_job.php jobId=1 jobCode=HK01"
                + " room=1203 locationMode=Room maid_id=mary created=\"1006 for mary\" -> Success"));
    }

    @Test
    public void jobForACommonAreaReachesTheServerWithItsLocationId() throws Exception {
        login("mary", "1234");
        show(new ElreTec());
        latestDialog().findViewById(R.id.buttonComArea).performClick();
        idle();
        ((Spinner) find(R.id.spinnerProperty)).setSelection(0);  // Harbour View
        idle();
        ((Spinner) find(R.id.spinnerFloor)).setSelection(1);     // 1/F
        idle();
        ((Spinner) find(R.id.spinnerLocation)).setSelection(1);  // Ballroom
        idle();
        pickJobAndSend("spill");
        // The common area travels as its location id, CA003, in the room field.
        assertTrue(server.postings().toString(), server.postings().contains("posting_job.php jobId=3 jobCode=HK03"
                + " room=CA003 locationMode=CommonArea maid_id=mary created=\"1006 for mary\" -> Success"));
    }

    @Test
    public void aCommonAreaJobTakesALocationOfTheNewPropertyAndOnlyTheLastJobChecked() throws Exception {
        login("mary", "1234");
        show(new ElreTec());
        latestDialog().findViewById(R.id.buttonComArea).performClick();
        idle();
        select(R.id.spinnerFloor, 1);     // 1/F
        select(R.id.spinnerLocation, 1);  // Ballroom
        // Changing property after floor and location forces the location to be picked again from
        // the new property: the expected room is CA005, not Ballroom's CA003.
        select(R.id.spinnerProperty, 1);  // Garden Wing, whose 1/F has the Gym
        ((EditText) find(R.id.etSearch)).setText("spill");
        find(R.id.btSearch).performClick();
        ((ListView) find(R.id.listView)).performItemClick(null, 0, 0);
        find(R.id.button).performClick();
        idle();
        // The first checked job leads to CommonArea, where the location is chosen again; only the
        // towels job checked last is expected at the server, as jobId 1.
        assertTrue(shown() instanceof CommonArea);
        select(R.id.spinnerLocation, 1);  // Gym
        pickJobAndSend("towels");
        assertTrue(server.postings().toString(), server.postings().contains("posting_job.php jobId=1 jobCode=HK01"
                + " room=CA005 locationMode=CommonArea maid_id=mary created=\"1006 for mary\" -> Success"));
    }

    @Test
    public void aJobCheckedBeforeThePhoneSleptIsNotSentAfterTheListIsCleared() throws Exception {
        login("mary", "1234");
        show(new ElreTec());
        latestDialog().findViewById(R.id.buttonRoom).performClick();
        ((EditText) find(R.id.etRoom)).setText("1203");
        find(R.id.btSearch).performClick();
        ((ListView) find(R.id.listView)).performItemClick(null, 0, 0);
        // Pausing and resuming clears the checked job, so Next must not move on to
        // SendJobToServer.
        controller.pause().resume();
        idle();
        find(R.id.button).performClick();
        idle();
        assertTrue(shown() instanceof ElreTec);
    }

    /**
     * Sets a spinner, then idles so dependent lists reload before the next step.
     */
    private void select(int spinner, int position) {
        ((Spinner) find(spinner)).setSelection(position);
        idle();
    }
}
