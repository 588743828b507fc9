package CaldeZo;

// PLACEHOLDER until its issue is done
public class Pend extends android.support.v4.app.Fragment {
}
