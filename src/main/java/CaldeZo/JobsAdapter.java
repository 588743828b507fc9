/*
 * Binds a list of Job objects to rows of a list view: getView reuses or inflates a row layout,
 * then fills in the icon, photo marker, type label, message and datetime from the Job at that
 * position. The type label's wording depends on the language held by the Globals singleton. set
 * and get work on the same list the constructor hands to the ArrayAdapter superclass, so set
 * refreshes the shown rows through notifyDataSetChanged.
 */
package CaldeZo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.util.List;

/*
 This means each element of List is going to be a Job object.
 */
public class JobsAdapter extends ArrayAdapter<Job> {

    /**
     * Layout resource id inflated into each newly built row in getView.
     */
    private int resource;
    /**
     * Same list object given to the superclass, so set and get index directly into the data that
     * getItem reads.
     */
    private List<Job> jobs;

    public JobsAdapter(Context _context, int _resource, List<Job> _jobs) {
        super(_context, _resource, _jobs);
        resource = _resource;
        jobs = _jobs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Job jobs = getItem(position);


        LinearLayout jobView;
        // A new row is a LinearLayout wrapper with the resource inflated inside it, so a recycled
        // convertView can be cast back to LinearLayout.
        if (convertView == null) {
            jobView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, jobView, true);
        } else {
            jobView = (LinearLayout) convertView;
        }


        ImageView iIcon = (ImageView)jobView.findViewById(R.id.img);
        TextView tvMessage
                = (TextView)jobView.findViewById(R.id.message_text);
        TextView tvType = (TextView)jobView.findViewById(R.id.type_text);
        TextView tvDatetime
                = (TextView)jobView.findViewById(R.id.datetime_text);
        ImageView ivPhoto = (ImageView)jobView.findViewById(R.id.ivPhoto);
        tvType.setTypeface(tvType.getTypeface(), Typeface.BOLD);
        String selectPhoto = jobs.getmPhoto().toString();
        String read = jobs.getRead().toString();

        // The photo marker is hidden only when mPhoto's text is "0"; any other value, such as "1",
        // shows the job icon.
        if(selectPhoto.equals("0")){

            ivPhoto.setVisibility(View.GONE);
        } else {
            ivPhoto.setVisibility(View.VISIBLE);
            ivPhoto.setImageResource(R.mipmap.ic_jobicon_100);
        }
        String selectIcon=jobs.getType().toString();
        // Reset to black first because a recycled row may still be red from an earlier job; only
        // an Adhoc job whose read text is not "0", such as "1", turns red.
        tvType.setTextColor(Color.BLACK);
        if(selectIcon.equals("Adhoc")){
            if(read.equals("0")){
                tvType.setTextColor(Color.BLACK);
            }else{
                tvType.setTextColor(Color.RED);
            }

    }
        // The info icon is the default and also clears a recycled row's icon; the checks below
        // override it for New, Reminder or PMS, so an unknown type keeps the info icon.
        iIcon.setImageResource(R.mipmap.ic_info_96);
        if(selectIcon.equals("Adhoc")){
            iIcon.setImageResource(R.mipmap.ic_info_96);
        }
        if(selectIcon.equals("New")){
            iIcon.setImageResource(R.mipmap.ic_datapending_96);
        }
        if(selectIcon.equals("Reminder")){
            iIcon.setImageResource(R.mipmap.ic_alarmclock_96);
        }

        if(selectIcon.equals("PMS")){
            iIcon.setImageResource(R.mipmap.ic_systeminformation_96);
        }
        Globals g = Globals.getInstance();
        String currentLanguage=g.getLanguage();

        // Stays empty when the language is not hk, en or cn, which leaves the type text blank.
        String type="";

        // In each language block the Adhoc label is set first, so an unrecognised type is shown as
        // Adhoc.
        if ("hk".equals(currentLanguage)) {
         type = "特設信息";
            if (jobs.getType().equals("Adhoc")) {
            type = "特設信息";}
            if (jobs.getType().equals("New")) {
            type = "新工作";}
            if (jobs.getType().equals("Reminder")) {
            type = "提示";}
            if (jobs.getType().equals("PMS")) {
            type = "ＰＭＳ";}
        }

        if ("en".equals(currentLanguage)) {
         type = "Adhoc";
            if (jobs.getType().equals("Adhoc")) {
            type = "Adhoc";}
            if (jobs.getType().equals("New")) {
            type = "New";}
            if (jobs.getType().equals("Reminder")) {
            type = "Reminder";}
            if (jobs.getType().equals("PMS")) {
            type = "PMS";}
        }

        if ("cn".equals(currentLanguage)) {
         type = "特设信息";
            if (jobs.getType().equals("Adhoc")) {
            type = "特设信息";}
            if (jobs.getType().equals("New")) {
            type = "新工作";}
            if (jobs.getType().equals("Reminder")) {
            type = "提示";}
            if (jobs.getType().equals("PMS")) {
            type = "ＰＭＳ";}
        }
        tvMessage.setText(jobs.getMessage());
        tvType.setText(type);
        tvDatetime.setText(jobs.getDatetime());
        return jobView;
    }

    /**
     * Out-of-range indices are ignored; a valid replacement triggers a redraw of the list.
     */
    public void set(int i, Job job) {
        if (i >= 0 && i < jobs.size()) {
            jobs.set(i, job);
            notifyDataSetChanged();
        }
    }

    /**
     * No bounds check, unlike set, so an invalid index throws from List.get.
     */
    public Job get(int i) {
        return jobs.get(i);
    }
}
