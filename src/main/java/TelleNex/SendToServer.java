package TelleNex;

// PLACEHOLDER until its issue is done
public class SendToServer extends android.support.v4.app.Fragment {
}
