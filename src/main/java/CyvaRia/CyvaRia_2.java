package CyvaRia;

// PLACEHOLDER until its issue is done
public class CyvaRia_2 extends android.support.v4.app.Fragment {
}
