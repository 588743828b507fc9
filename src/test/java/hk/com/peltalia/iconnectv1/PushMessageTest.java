/*
 * Exercises MyFcmListenerService and RegistrationIntentService directly, without Firebase
 * delivery, by creating them through Robolectric and calling their callbacks. push builds a data
 * message whose text, type, messageid and msgid vary per call, and one reads a single value from
 * the app's local Ccs3 database. The checks cover four things: a duplicate push is stored once but
 * acked twice, and it swaps in a new CaldeZo; notification intents open the app and select the PMS
 * tab; a malformed push is logged to Debug; and a push after the activity restarts attaches only
 * one CaldeZo.
 */
package hk.com.peltalia.iconnectv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import CaldeZo.CaldeZo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends AppTestBase {

    /**
     * The text is "Message " followed by msgid, so 501 gives "Message 501"; the time, j and mPhoto
     * values are the same for every push.
     */
    private static RemoteMessage push(String type, String messageId, int msgid) {
        return new RemoteMessage.Builder("iconnect@fcm").addData("m", "Message " + msgid).addData("t", type)
                .addData("j", "1").addData("time", "2026-12-17 10:00:00").addData("messageid", messageId)
                .addData("mPhoto", "0").addData("msgid", String.valueOf(msgid)).build();
    }

    /**
     * The query must return at least one row, because getString on a cursor with no rows fails;
     * every query here is a count or targets a msgid that was pushed.
     */
    private String one(String query) {
        Cursor cursor = activity().openOrCreateDatabase("Ccs3", Context.MODE_PRIVATE, null).rawQuery(query, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    @Test
    public void aMessageIsAckedStoredOnceNotifiedAndRefreshesJobDispatch() throws Exception {
        login("mary", "1234");
        Fragment before = shown();
        // Creating the service directly and calling onMessageReceived skips Firebase delivery, so
        // the test controls how often a message arrives.
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        RemoteMessage message = push("Adhoc", "77", 501);
        // The same message is delivered twice, so the checks below can tell storage, which must
        // not duplicate, from acknowledgement, which happens per delivery.
        service.onMessageReceived(message);
        service.onMessageReceived(message);
        idle();

        assertEquals("1", one("select count(*) from message where msgid = 501"));
        // Both deliveries are acked with msgid 501 and mary, so two posting lines start with this
        // prefix while the table holds one row.
        assertEquals(2, server.postings().stream()
                .filter(line -> line.startsWith("ACKJobMessage.php msgid=501 maid_id=mary")).count());
        NotificationManager notifications = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shown() instanceof CaldeZo);
        // A different CaldeZo instance than before the push shows that the screen was rebuilt, not
        // just left in place.
        assertNotSame(before, shown());
    }

    @Test
    public void registrationStoresTheTokenStateAndBroadcastsCompletion() {
        final List<Intent> received = new ArrayList<>();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

        // onHandleIntent is called on the created service with a null intent, and registration
        // runs synchronously in the test.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().get().onHandleIntent(null);
        idle();

        // The preference is read with a default of true, so a false result can only come from a
        // stored value.
        assertEquals(1, received.size());
        // no token comes back without Play services, so none counts as sent
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
    }

    @Test
    public void eachNotificationOpensTheAppAndAPmsPushOpensThePmsTab() throws Exception {
        login("mary", "1234");
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        NotificationManager notifications = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes go out with rising msgid from 601 until the notification manager holds two, so
        // how many pushes that takes is left to the service.
        for (int msgid = 601; shadowOf(notifications).getAllNotifications().size() < 2; msgid++) {
            // a message id of 0 as it comes over the network, not a constant of this program
            service.onMessageReceived(push("PMS", new String("0"), msgid));
        }
        idle();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Sending each content intent does what tapping the notification would.
            notification.contentIntent.send();
        }
        // The notifications are posted on the iconnect channel, which has to exist with high
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("iconnect").getImportance());
        // Message 601 is still marked unread after its intent was sent.
        assertEquals("0", one("select read from message where msgid = 601"));
        // Index 3, the fourth tab, must be the one selected on the screen shown after a PMS
        // notification opens the app.
        assertEquals(3, ((TabLayout) shown().getView().findViewById(R.id.tab_layout)).getSelectedTabPosition());

        // A message without a t key must not throw out of the test; onMessageReceived is expected
        // to log exactly one error to Debug instead.
        service.onMessageReceived(new RemoteMessage.Builder("iconnect@fcm").addData("m", "No type").build());
        assertEquals("1", one("select count(*) from Debug where errMessage like '%onMessageReceived()%'"));
    }

    @Test
    public void aPushAfterLeavingAndComingBackMakesOneJobDispatchScreen() throws Exception {
        login("mary", "1234");
        // The activity goes through pause, stop, restart and resume before the service is created
        // and any push arrives.
        controller.pause().stop().restart().resume();
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        idle();
        final List<Fragment> made = new ArrayList<>();
        // The callback counts each CaldeZo attached after this point; false leaves fragments in
        // child fragment managers out of the callbacks.
        activity().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof CaldeZo) {
                    made.add(f);
                }
            }
        }, false);
        service.onMessageReceived(push("New", "78", 701));
        idle();
        // Exactly one attach means the push after the restart builds a single Job Dispatch screen.
        assertEquals(1, made.size());
    }
}
