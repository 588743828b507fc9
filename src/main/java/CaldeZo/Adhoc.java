package CaldeZo;

// PLACEHOLDER until its issue is done
public class Adhoc extends android.support.v4.app.Fragment {
}
