package CaldeZo;

// PLACEHOLDER until its issue is done
public class Done extends android.support.v4.app.Fragment {
}
