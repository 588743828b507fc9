package hk.com.peltalia.iconnectv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import CaldeZo.CaldeZo_2;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void loginBuildsTheMenuFromTheRightsAndShowsJobDispatch() {
        assertEquals("", login("tom", "1234"));
        assertEquals("Y", Globals.getInstance().getLogin());
        assertArrayEquals(new String[] {"Job Dispatch", "Adhoc Message", "Setting", "Exit"},
                activity().navTitlesChanged);
        assertTrue(shown() instanceof CaldeZo_2);
        assertTrue(server.postings().contains("setPagerStatus.php maid_id=tom maid_status=Online -> Success"));
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        assertEquals("Login Failed", login("tom", "wrong"));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void unapprovedDeviceIsRefused() {
        assertEquals("Device Authentication Failed", login("eve", "1234"));
    }
}
