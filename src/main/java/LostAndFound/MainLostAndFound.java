package LostAndFound;

// PLACEHOLDER until its issue is done
public class MainLostAndFound extends android.support.v4.app.Fragment {
}
