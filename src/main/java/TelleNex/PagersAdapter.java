/*
 * Draws Pager objects as list rows, each showing the name and a check marker that follows the
 * pager's checked flag. The list passed in is the adapter's backing list, so set, get and
 * removeItem act on the same objects the caller holds. A caller that changes that list directly
 * must call notifyDataSetChanged itself.
 */
package TelleNex;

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

public class PagersAdapter extends ArrayAdapter<Pager> {
    private int resource;
    private List<Pager> pagers;

    public PagersAdapter(Context context, int resource, List<Pager> pager){
        super(context, resource, pager);
        this.resource = resource;
        this.pagers = pager;
    }

    @Override
    public View getView(int position ,View convertView, ViewGroup parent){
        LinearLayout itemView;
        Pager items =  getItem(position);

        // A new row is a LinearLayout with the item layout inflated into it, which is why a
        // recycled convertView can be cast back to LinearLayout.
        if (convertView == null){
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, itemView, true);
        } else{
            itemView = (LinearLayout) convertView;
        }

        TextView tvPagerName = (TextView) itemView.findViewById(R.id.PagerName);
        ImageView ivChecked = (ImageView) itemView.findViewById(R.id.img_check);

        tvPagerName.setText(items.getPagerName());
        if (items.getChecked()){
            ivChecked.setVisibility(View.VISIBLE);
            items.setChecked(true);
        } else{
            // INVISIBLE rather than GONE keeps the marker's space, so names stay aligned whether
            // or not a row is checked.
            ivChecked.setVisibility(View.INVISIBLE);
            items.setChecked(false);
        }

        return itemView;
    }

    public void set(int index, Pager Pager){
        // An index outside the list is ignored and no redraw happens.
        if(index >= 0 && index < pagers.size()){
            pagers.set(index, Pager);
            notifyDataSetChanged();
        }
    }

    public void removeItem(Pager pagers) {
        remove(pagers);
    }

    public Pager get(int index){
        return pagers.get(index);
    }
}
