package ElreTec;

// PLACEHOLDER until its issue is done
public class SendJobToServer extends android.support.v4.app.Fragment {
}
