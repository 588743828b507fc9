/*
 * Starts the whole app under Robolectric and prints what a real start would show. It prints the
 * login dialog's title and version, then the result of submitting credentials from the user and
 * password system properties. After a successful login it also prints the drawer titles and the
 * class of the screen in the container. It does not extend AppTestBase, so it starts no server,
 * and the server the app is configured for must already be running.
 */
package hk.com.peltalia.iconnectv1;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on this machine: Robolectric hosts MainActivity against the app server at
 * http://appserver.example:9001/ (the stand-in, through the hosts file). Left out of the test run;
 * README: mvn -B test -Dtest=AppLauncher -Duser=mary -Dpassword=1234
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // The Firebase init provider is set up before MainActivity is built, in the same order
        // AppTestBase uses.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Shown: " + ((TextView) dialog.findViewById(R.id.title)).getText()
                + " dialog, version " + ((TextView) dialog.findViewById(R.id.ver)).getText());
        ((EditText) dialog.findViewById(R.id.usernamel)).setText(System.getProperty("user", ""));
        ((EditText) dialog.findViewById(R.id.passwordl)).setText(System.getProperty("password", ""));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the login response be handled before the dialog is checked.
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        // A dialog still showing means the login was refused, so its error text is printed and the
        // drawer is not reported.
        if (dialog.isShowing()) {
            System.out.println("Login: " + ((TextView) dialog.findViewById(R.id.errorMessage)).getText());
            return;
        }
        System.out.println("Drawer: " + Arrays.toString(activity.navTitlesChanged));
        System.out.println("Screen: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.containerView).getClass().getName());
    }
}
