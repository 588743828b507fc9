package hk.com.peltalia.iconnectv1;

// PLACEHOLDER until its issue is done
public class RecyclerViewAdapter extends android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder> {
    public RecyclerViewAdapter(String[] t, android.content.res.TypedArray i, MainActivity m) {}
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int v) { return null; }
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder h, int p) {}
    public int getItemCount() { return 0; }
}
