package hk.com.peltalia.iconnectv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import appserver.AppServer;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app server stand-in and the app as the program joins them: Firebase's init provider,
 * then MainActivity with its login dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected AppServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        Field instance = Globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = AppServer.start(9001);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity and submits the login dialog; returns the dialog's error text. */
    protected String login(String user, String password) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.usernamel)).setText(user);
        ((EditText) dialog.findViewById(R.id.passwordl)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ((TextView) dialog.findViewById(R.id.errorMessage)).getText().toString();
    }

    protected MainActivity activity() {
        return controller.get();
    }

    /** Shows a screen in the container as the drawer does. */
    protected void show(Fragment fragment) {
        activity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, fragment).commitNow();
        idle();
    }

    protected Fragment shown() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** Turns the phone to landscape, as a user's turn hands MainActivity a new configuration. */
    protected void turn() {
        Configuration landscape = new Configuration(activity().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, letting AsyncTasks finish. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
