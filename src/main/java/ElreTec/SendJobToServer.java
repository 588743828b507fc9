/*
 * Reads the chosen job, location mode, room and user id from the Globals singleton, shows the job
 * detail and the room or location in the current language, and posts them when Send is pressed.
 * The post runs in an AsyncTask: onPreExecute shows a progress dialog, doInBackground sends a
 * UTF-8 form to posting_job.php off the UI thread, and onPostExecute closes the dialog. It then
 * either returns to ElreTec on a "Success" reply or shows the network error message. Globals must
 * already hold a job before this view is created, because onCreateView reads the first entry at
 * once.
 */
package ElreTec;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Shows the job and the room or common area chosen on ElreTec or CommonArea and posts it. After
 * a successful post ElreTec is shown again.
 */
public class SendJobToServer extends Fragment {

    View view;
    /**
     * Set in onCreateView and read later by PostJob when the form is built.
     */
    AllJobInfo job;
    /**
     * postedMsg and loadingMsg stay null unless one of the three language branches below runs.
     */
    String ipaddress, maid, currentLanguage, postedMsg, loadingMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sendjobtoserver, container, false);
        Globals g = Globals.getInstance();
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
        // ElreTec and CommonArea store exactly one job.
        job = g.getJobArray().get(0);

        TextView displayItem = (TextView) view.findViewById(R.id.displayItem);
        TextView displayRoom = (TextView) view.findViewById(R.id.displayRoom);
        Button btSend = (Button) view.findViewById(R.id.button);
        ((TextView) view.findViewById(R.id.descName)).setText(job.getJobDetail());
        ((TextView) view.findViewById(R.id.showRoom)).setText(g.getJobRoom());

        // Calling equals on the literal gives false for a null mode instead of throwing. Any mode
        // other than "Room" gets the location label.
        boolean room = "Room".equals(g.getLocationMode());
        if (currentLanguage == "hk") {
            displayItem.setText("工作 :");
            displayRoom.setText(room ? "房間 :" : "地點 :");
            btSend.setText("發送");
            postedMsg = "發送成功";
            loadingMsg = "發送中...";
        }
        if (currentLanguage == "en") {
            displayItem.setText("Job :");
            displayRoom.setText(room ? "Room :" : "Location :");
            btSend.setText("Send");
            postedMsg = "Sent successfully";
            loadingMsg = "Sending ...";
        }
        if (currentLanguage == "cn") {
            displayItem.setText("工作 :");
            displayRoom.setText(room ? "房间 :" : "地点 :");
            btSend.setText("发送");
            postedMsg = "发送成功";
            loadingMsg = "发送中...";
        }

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can only be executed once, so each click creates a new
                // task. The non-cancelable progress dialog covers the screen while it runs.
                new PostJob().execute();
            }
        });
        return view;
    }

    /** Posts the job with the room number in mode "Room", else the common area's location id. */
    class PostJob extends AsyncTask<String, String, String> {
        /**
         * Created on the UI thread in onPreExecute and dismissed in onPostExecute, both of which
         * run on the UI thread.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(loadingMsg);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Globals g = Globals.getInstance();
            String mode = g.getLocationMode();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("jobId", job.getId()));
            nameValuePairs.add(new BasicNameValuePair("jobCode", job.getJobCode()));
            // The single "room" field carries the room number in Room mode and the common area's
            // location id otherwise, and locationMode tells the server which one it is.
            nameValuePairs.add(new BasicNameValuePair("room", mode.equals("Room") ? g.getJobRoom() : g.getJobLocationId()));
            nameValuePairs.add(new BasicNameValuePair("locationMode", mode));
            nameValuePairs.add(new BasicNameValuePair("maid_id", maid));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(ipaddress + "/posting_job.php");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                // BasicResponseHandler returns the body as a string and throws for a status of 300
                // or above, which ends in the catch. Trimming strips surrounding whitespace and
                // newlines so the exact "Success" comparison can match.
                return httpClient.execute(httpPost, new BasicResponseHandler()).trim();
            } catch (Exception e) {
                Log.e("Log_tag", e.toString());
                // This marker never equals "Success", so onPostExecute takes the error branch.
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // Only an exact "Success" body counts as posted.
            if (result.equals("Success")) {
                Snackbar.make(view, postedMsg, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // A new ElreTec instance runs its onCreateView again, so the location dialog and
                // the department fetch repeat.
                fragmentTransaction.replace(R.id.containerView, new ElreTec(), null);
                fragmentTransaction.commit();
            } else {
                Snackbar.make(view, Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }
}
