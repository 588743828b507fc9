/*
 * Binds a list of PendJob records to card rows. Each getView call re-reads the language from
 * Globals, picks label prefixes, reuses or inflates the row, fills its text views, shows the job
 * icon unless the picture is "0", and colors the card when the flag is "1". set and get act
 * directly on the list reference kept from the constructor.
 */
package CaldeZo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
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

public class PendJobsAdapter extends ArrayAdapter<PendJob> {

    String currentLanguage;
    private List<PendJob> pendJob;

    private int resource;

    public PendJobsAdapter(Context context, int resource,
                           List<PendJob> pendJob) {
        super(context, resource, pendJob);
        this.resource = resource;
        this.pendJob = pendJob;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout pendJobView;

        // The language is re-read for every row, so a language change shows up the next time rows
        // are drawn.
        getGlobalsVariable();
        // Get the data item for this position
        final PendJob pendJob = getItem(position);
        // Labels in the current language
        String conMessage1 = "", conMessage2 = "", conMessage3 = "";


        // Each block sets the three prefixes for one language code. If none of them applies, the
        // prefixes stay empty and only the raw values show.
        if (currentLanguage == "hk") {
            conMessage1 = "工作號碼 : ";
            conMessage2 = "房間 : ";
            conMessage3 = "客人名稱 : ";
        }

        if (currentLanguage == "en") {
            conMessage1 = "JOB ID : ";
            conMessage2 = "Room : ";
            conMessage3 = "Guest Name : ";
        }

        if (currentLanguage == "cn") {
            conMessage1 = "工作号码 : ";
            conMessage2 = "房间 : ";
            conMessage3 = "客人名称 : ";
        }

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            // A new LinearLayout wraps the inflated resource, so recycled rows can be cast back to
            // LinearLayout below.
            pendJobView  = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, pendJobView, true);

        } else {

            pendJobView = (LinearLayout) convertView;

        }

        // Lookup view for data population
        TextView tvJobId = (TextView) pendJobView.findViewById(R.id.jobid_text);
        TextView tvRoom = (TextView) pendJobView.findViewById(R.id.room_text);
        TextView tvGuestname = (TextView) pendJobView.findViewById(R.id.guestname_text);
        TextView tvMessage = (TextView) pendJobView.findViewById(R.id.message_text);
        TextView tvDatetime = (TextView) pendJobView.findViewById(R.id.datetime_text);
        TextView tvStatus = (TextView) pendJobView.findViewById(R.id.status_text);
        ImageView iIcon = (ImageView) pendJobView.findViewById(R.id.img);
        CardView cv = (CardView) pendJobView.findViewById(R.id.card);

        tvJobId.setTypeface(tvJobId.getTypeface(),Typeface.BOLD);
        tvStatus.setTypeface(tvStatus.getTypeface(),Typeface.BOLD);


        // Populate the data into the template view using the data object
        tvJobId.setText(conMessage1 + pendJob.getJobId());
        tvRoom.setText(conMessage2 + pendJob.getRoom());
        tvGuestname.setText(conMessage3 + pendJob.getGuestname());
        tvMessage.setText(pendJob.getMessage());
        tvDatetime.setText(pendJob.getDatetime());
        tvStatus.setText(pendJob.getStatus());

        //  東西icon設定
        if (pendJob.getPicture().equals("0")){
            // A picture value of "0" removes the icon from layout rather than leaving blank space.
            // Any other value shows the fixed job icon, not the picture itself.
            iIcon.setVisibility(View.GONE);
         }else
            {
            iIcon.setVisibility(View.VISIBLE);
                iIcon.setImageResource(R.mipmap.ic_jobicon_100);
            }

        //  顏色設定
        if (pendJob.getColor().equals("1")) {
             // Both branches set a color, so a recycled card that was highlighted is reset when it
             // shows an unflagged job.
             cv.setCardBackgroundColor(Color.parseColor("#f99393"));
        } else {
            cv.setCardBackgroundColor(Color.parseColor("#ffffff"));
         }
        return pendJobView;
    }

    //  Load the current language from Globals
    public void getGlobalsVariable() {
        Globals g = Globals.getInstance();
        currentLanguage = g.getLanguage();
    }

    //  Set item in ArrayList items at a specific position
    public void set(int index, PendJob PendJob) {
        // Out-of-range indexes are ignored. Unlike set in the material adapters, this does not
        // call notifyDataSetChanged, so the list redraws only when something else triggers it.
        if (index >= 0 && index < pendJob.size()) {
            pendJob.set(index, PendJob);

        }
    }

    /**
     * Reads the backing list directly and throws on an out-of-range index, unlike set.
     */
    public PendJob get(int index){
        return pendJob.get(index);
    }
}
