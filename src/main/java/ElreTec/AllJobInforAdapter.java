/*
 * Renders a list of AllJobInfo rows in a ListView, showing each job's detail text and a check
 * image whose visibility follows the item's checked flag. The adapter keeps its own reference to
 * the list it hands to the ArrayAdapter superclass. set and get therefore read and write that same
 * list, while getView reads through getItem.
 */
package ElreTec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.R;

import java.util.List;

public class AllJobInforAdapter extends ArrayAdapter<AllJobInfo> {
    private int resource;
    private List<AllJobInfo> allJobInfo;
    public AllJobInforAdapter(Context context, int resource, List<AllJobInfo> allJobInfo) {
        super(context,resource,allJobInfo);
        this.resource = resource;
        this.allJobInfo = allJobInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AllJobInfo items = getItem(position);
        LinearLayout itemView;
        // With no recycled view, a new LinearLayout is created and the row layout is inflated into
        // it with attachToRoot true; a recycled row is reused and only its children are rebound.
        if(convertView == null){
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout)convertView;
        }
        TextView tvJobName = (TextView)itemView.findViewById(R.id.descName);
        ImageView ivChecked = (ImageView) itemView.findViewById(R.id.img_check);

        tvJobName.setText(items.getJobDetail());

        // Only the image visibility depends on the flag; INVISIBLE rather than GONE keeps the
        // image's layout space in both states.
        if(items.getChecked() == true) {
            ivChecked.setVisibility(View.VISIBLE);
            items.setChecked(true);
        } else {
            ivChecked.setVisibility(View.INVISIBLE);
            items.setChecked(false);
        }

        return itemView;
    }
    public void set(int index, AllJobInfo AllJobInfo) {
        // An out-of-range index is ignored without error; a valid replacement triggers a redraw of
        // the list.
        if(0<=index && index <allJobInfo.size()) {
            allJobInfo.set(index, AllJobInfo);
            notifyDataSetChanged();
        }
    }

    public void removeItem(AllJobInfo allJobInfo) {
        remove(allJobInfo);
    }

    public AllJobInfo get (int index){
        return allJobInfo.get(index);
    }
}
