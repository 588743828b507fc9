package hk.com.peltalia.iconnectv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import CaldeZo.CaldeZo;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void loginBuildsTheMenuFromTheRightsAndShowsJobDispatch() {
        assertEquals("", login("tom", "1234"));
        assertEquals("Y", Globals.getInstance().getLogin());
        assertArrayEquals(new String[] {"Job Dispatch", "Adhoc Message", "Setting", "Exit"},
                activity().navTitlesChanged);
        assertTrue(shown() instanceof CaldeZo);
        assertTrue(server.postings().contains("setPagerStatus.php maid_id=tom maid_status=Online -> Success"));
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        assertEquals("Login Failed", login("tom", "wrong"));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void aMandatoryVersionShowsTheUpdateDialogInsteadOfLoggingIn() {
        // The activity is built here rather than through login, so the version field can be
        // changed before the positive button is pressed.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog login = (AlertDialog) latestDialog();
        ((TextView) login.findViewById(R.id.ver)).setText("0.9");
        ((EditText) login.findViewById(R.id.usernamel)).setText("tom");
        ((EditText) login.findViewById(R.id.passwordl)).setText("1234");
        // With 0.9 in the version field, the test expects checkversion.php to answer Mandatory,
        // which brings up the update dialog instead of a login request.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog update = (AlertDialog) latestDialog();
        assertEquals("Please install the latest version.",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // The login dialog stays open under the update dialog, and no posting starts with
        // login.php, so the version check ended the attempt before any login request.
        assertTrue(login.isShowing());
        assertFalse(server.postings().stream().anyMatch(line -> line.startsWith("login.php")));
    }

    @Test
    public void unapprovedDeviceIsRefused() {
        assertEquals("Device Authentication Failed", login("eve", "1234"));
    }
}
