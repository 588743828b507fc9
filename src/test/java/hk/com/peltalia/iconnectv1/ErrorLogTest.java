/*
 * Checks that when the app server is unreachable, the JSON fetch failure of TelleNex is stored in
 * the local Debug table under the logged-in user. It then checks that the next login, once a
 * server runs again, posts those stored rows to posting_debugLog.php.
 */
package hk.com.peltalia.iconnectv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import TelleNex.TelleNex;

import appserver.AppServer;

import org.junit.Test;

public class ErrorLogTest extends AppTestBase {

    @Test
    public void aReportedFailureIsStoredAndPostedAfterTheNextLogin() throws Exception {
        login("mary", "1234");
        // stop waits for the accept loop to end, so the port already refuses connections when
        // TelleNex makes its request.
        server.stop();
        show(new TelleNex());

        SQLiteDatabase db = activity().openOrCreateDatabase("Ccs3", Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery("select user, errMessage from Debug", null);
        int rows = cursor.getCount();
        assertTrue(cursor.moveToFirst());
        assertEquals("mary", cursor.getString(0));
        assertTrue(cursor.getString(1).startsWith("TelleNex.java getJSON() Error on getting JSON: java.net.ConnectException"));
        cursor.close();

        server = AppServer.start(9001);
        Globals.getInstance().setLogin("N");
        login("mary", "1234");
        idleUntil(() -> server.postings().contains("posting_debugLog.php rows=" + rows + " -> Success"));
    }
}
