/*
 * Tests the TelleNex message flow. pickAndNext logs in, shows TelleNex, clicks each list entry
 * whose Pager name matches one given, and presses Next. send types the message and presses the
 * button on the next screen. One test checks that a person and a group are posted together and
 * that the screen returns to TelleNex. The other checks that an empty message stays on
 * SendToServer and posts nothing.
 */
package TelleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.R;

import org.junit.Test;

public class SendToServerTest extends AppTestBase {

    /** Logs in, opens Adhoc Message, checks the named entries and presses Next. */
    private void pickAndNext(String... names) {
        login("mary", "1234");
        show(new TelleNex());
        ListView list = (ListView) shown().getView().findViewById(R.id.listView);
        for (String name : names) {
            // Each name is compared with every entry, so every entry bearing that name is clicked.
            // A name with no match clicks nothing.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((Pager) list.getAdapter().getItem(i)).getPagerName().equals(name)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        shown().getView().findViewById(R.id.button).performClick();
        idle();
    }

    private void send(String message) {
        ((EditText) shown().getView().findViewById(R.id.etMessage)).setText(message);
        shown().getView().findViewById(R.id.button).performClick();
    }

    @Test
    public void messageReachesTheCheckedPersonAndGroupAndReturnsToTheList() throws Exception {
        pickAndNext("Tom Chan", "Front Desk");
        // The next screen reuses the listView id and must list only the two picked entries.
        assertEquals(2, ((ListView) shown().getView().findViewById(R.id.listView)).getAdapter().getCount());
        send("Lobby needs help");
        idleUntil(() -> shown() instanceof TelleNex);
        // The person must go out by pager id and the group by name, with both names in the to
        // field.
        assertTrue(server.postings().toString(), server.postings().contains("posting_adhoc.php message=\"Lobby needs help\""
                + " pagerIds=2 groups=\"Front Desk\" maid_id=mary to=\"Tom Chan, Front Desk\" -> Success"));
    }

    @Test
    public void emptyMessageIsRefusedAndNothingIsPosted() {
        pickAndNext("Eve Ho");
        send("");
        idle();
        assertTrue(shown() instanceof SendToServer);
        assertTrue(server.postings().stream().noneMatch(line -> line.startsWith("posting_adhoc.php")));
    }
}
