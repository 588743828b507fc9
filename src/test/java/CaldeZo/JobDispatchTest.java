/*
 * Drives the job dispatch screen through the running app under Robolectric, using AppTestBase
 * helpers such as login, shown, idleUntil and server. Each test seeds the local Ccs3 message
 * table, logs in, then reads tab titles and list rows back as strings. Pend and Done rows come
 * from the test server; Adhoc and PMS rows come from the seeded table. Other tests check four
 * things: recreating a tab's view adds no duplicate rows, leaving before queued loads run keeps
 * the app alive, a silent server does not block tab selection, and a swipe moves both pager and
 * tabs.
 */
package CaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;

import hk.com.peltalia.iconnectv1.AppTestBase;
import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;
import hk.com.peltalia.iconnectv1.RecyclerViewAdapter;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class JobDispatchTest extends AppTestBase {

    /** Stores messages in the local message table, then logs in, which shows CaldeZo. */
    private void loginWithMessages(String... typeAndText) {
        // Creates the tables only if absent so seeding works on a fresh database; messageColor
        // holds job 1002, which the Pend test expects with color=1.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Ccs3", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Message (received DATETIME, type VARCHAR,message VARCHAR,messageID VARCHAR,createDate DATETIME,read VARCHAR, mPhoto VARCHAR, msgid VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS messageColor (jobID VARCHAR);");
        db.execSQL("INSERT INTO messageColor (jobID) Values ('1002')");
        // Arguments come as type and text pairs. Because i steps by 2, it also sets the createDate
        // minute and the msgid: the second pair gets "2024-06-03 10:02:00" and msgid "2".
        for (int i = 0; i < typeAndText.length; i += 2) {
            db.execSQL("INSERT INTO message Values (datetime('now','localtime'),?,?,'1',?,'0','0',?)", new Object[]{
                    typeAndText[i], typeAndText[i + 1], "2024-06-03 10:0" + i + ":00", String.valueOf(i)});
        }
        db.close();
        // The database is closed before logging in so the app sees the seeded rows; an empty
        // result from login is required before the test continues.
        assertEquals("", login("mary", "1234"));
    }

    /** The tab's title, once its count has come. */
    private String tabTitle(int position) throws Exception {
        // A tab's title gains "\n(" only once its count arrives, e.g. "PEND\n(2)", so waiting on
        // it avoids reading the bare tab name.
        idleUntil(() -> tabs().getTabAt(position).getText().toString().contains("\n("));
        return tabs().getTabAt(position).getText().toString();
    }

    private TabLayout tabs() {
        return (TabLayout) shown().getView().findViewById(R.id.tab_layout);
    }

    /** The rows a tab lists, once its loading has finished. */
    private String rows(final Class<? extends Fragment> tab) throws Exception {
        // Tabs load asynchronously, so this waits for both the fragment's view and the list's
        // adapter; list returns null until the tab has a view.
        idleUntil(() -> list(tab) != null && list(tab).getAdapter() != null);
        ListAdapter adapter = list(tab).getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // PendJob rows are rendered with id, room, status, message and color. Any other row is
            // cast to Job and shows type and message.
            rows.append(row instanceof PendJob
                    ? ((PendJob) row).getJobId() + " " + ((PendJob) row).getRoom() + " " + ((PendJob) row).getStatus()
                            + " " + ((PendJob) row).getMessage() + " color=" + ((PendJob) row).getColor()
                    : ((Job) row).getType() + " " + ((Job) row).getMessage()).append("\n");
        }
        return rows.toString();
    }

    private ListView list(Class<? extends Fragment> tab) {
        Fragment fragment = tab(tab);
        return fragment == null ? null : (ListView) fragment.getView().findViewById(R.id.jobs_list);
    }

    private Fragment tab(Class<? extends Fragment> tab) {
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            // Requires the exact class and a live view, so a detached tab or a subclass instance
            // is skipped.
            if (fragment.getClass() == tab && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void pendShowsTheServersPendingJobsAndColoursThoseInMessageColor() throws Exception {
        loginWithMessages();
        // Index 1 is PEND; the 2 in its title matches the two pending rows checked next.
        assertEquals("PEND\n(2)", tabTitle(1));
        assertEquals("1001 1203 1 Extra towels color=0\n1002 1206 1 Clean spill color=1\n", rows(Pend.class));
        assertFalse(Globals.getInstance().getPendingBeingReloaded());
    }

    @Test
    public void adhocAndPmsListTheStoredMessagesOfTheirType() throws Exception {
        // The New message is neither Adhoc nor PMS, so it appears in neither list. The later pair,
        // "Bring keys", is expected first.
        loginWithMessages("Adhoc", "Lobby meeting", "PMS", "1203 checked out", "New", "Job 1001", "Adhoc", "Bring keys");
        assertEquals("Adhoc Bring keys\nAdhoc Lobby meeting\n", rows(Adhoc.class));
        assertEquals("PMS 1203 checked out\n", rows(Pms.class));
    }

    @Test
    public void doneShowsTheRunnersDoneAndTimedOutJobs() throws Exception {
        loginWithMessages();
        // Index 4 is the DONE tab.
        assertEquals("DONE\n(1/1)", tabTitle(4));
        assertEquals("1004 1204 7 Extra towels color=0\n1003 1201 0 Extra pillows color=0\n", rows(Done.class));
    }

    @Test
    public void aTabMadeAgainListsEachRowOnce() throws Exception {
        loginWithMessages("Adhoc", "Lobby meeting", "PMS", "1203 checked out");
        FragmentManager fm = activity().getSupportFragmentManager();
        for (Class<? extends Fragment> tab : Arrays.asList(AllMessage.class, Pend.class, Adhoc.class, Pms.class, Done.class)) {
            String before = rows(tab);
            Fragment fragment = tab(tab);
            // as coming back from the back stack: the same screen makes its view again
            fm.beginTransaction().detach(fragment).commitNow();
            fm.beginTransaction().attach(fragment).commitNow();
            // The tab's class name is the failure message. Comparing against the rows read before
            // detaching makes any repeated row show up as a mismatch.
            assertEquals(tab.getSimpleName(), before, rows(tab));
        }
    }

    @Test
    public void leavingJobDispatchBeforeTheInboxLoadsKeepsTheAppRunning() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Holds every AsyncTask instead of running it, so Job Dispatch can be replaced before any
        // load finishes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        loginWithMessages("Adhoc", "Lobby meeting");
        RecyclerView drawer = (RecyclerView) activity().findViewById(R.id.recyclerView);
        ((RecyclerViewAdapter) drawer.getAdapter()).openMenuItem("Job Dispatch");
        idle();
        // The held tasks run only after Job Dispatch was opened again. Iterating over a copy means
        // tasks queued during the run cannot disturb the loop.
        new ArrayList<>(held).forEach(Runnable::run);
        idle();
        assertEquals("Adhoc Lobby meeting\n", rows(AllMessage.class));
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesTheTabsFree() throws Exception {
        loginWithMessages();
        // Waits for the DONE count so the first loads have finished before the server stops.
        tabTitle(4);
        server.stop();
        try (ServerSocket silent = new ServerSocket()) { // takes the requests, never answers
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", 9001));
            // Closes the silent socket after 3 s, which ends any request still waiting on it.
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    silent.close();
                } catch (Exception e) {
                }
            }).start();
            long start = System.currentTimeMillis();
            tabs().getTabAt(0).select();
            // Selecting a tab must return within 2 s, less than the 3 s the socket stays silent,
            // so a select that waited on the network fails.
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
    }

    @Test
    public void swipingTheListsShowsTheNextTab() throws Exception {
        loginWithMessages();
        ViewPager pager = (ViewPager) shown().getView().findViewById(R.id.pager);
        pager.beginFakeDrag();
        // Drags left by 60% of the pager's width, more than half a page, so the pager settles on
        // the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // The tabs must follow the pager to the same position.
        assertEquals(1, tabs().getSelectedTabPosition());
    }
}
