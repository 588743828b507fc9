/*
 * Fetches the runner's pending jobs from the server each time the view is created and shows them
 * with the shared job row layout. doInBackground parses the response's "data" array into PendJob
 * objects and marks each job whose id is found in the local messageColor table. The Globals
 * pending-reload flag is set for the duration of the load, so CaldeZo's reselect handler does not
 * replace the pager adapter mid-load.
 */
package CaldeZo;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The runner's pending jobs from the app server. Jobs whose id is in the local messageColor
 * table are highlighted.
 */
public class Pend extends Fragment {

    View view;
    String maid, ipaddress;
    /**
     * Cleared before each load so a recreated view does not append duplicates.
     */
    ArrayList<PendJob> items = new ArrayList<>();
    PendJobsAdapter pendJobsAdapter;
    ListView jobsListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.allmessage, container, false);
        jobsListView = (ListView) view.findViewById(R.id.jobs_list);

        getGlobalsVariable();
        items.clear();
        // Values are read from Globals first, because the URL is built from them.
        new GetFixture().execute(ipaddress + "/getPendingJob.php?runnerID=" + maid);

        return view;
    }

    public void getGlobalsVariable() {
        Globals g = Globals.getInstance();
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
    }

    //  Background Async Task to Load list
    class GetFixture extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private final String dbName = "Ccs3";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Globals g = Globals.getInstance();
            // Cleared again in onPostExecute.
            g.setPendingBeingReloaded(true);
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading Jobs ...");
            if (g.getLanguage() == "hk") {
                pDialog.setMessage("載入中...");
            }
            if (g.getLanguage() == "cn") {
                pDialog.setMessage("载入中...");
            }
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(arg[0]).openConnection();
                StringBuilder sb = new StringBuilder();
                InputStream is = con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String json;
                while ((json = br.readLine()) != null) {
                    sb.append(json + "\n");
                }
                br.close();
                is.close();

                SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Uses the same job keys that CaldeZo.parseJson reads.
                JSONArray jobs = new JSONObject(sb.toString().trim()).optJSONArray("data");
                // The loop condition also covers a response with no "data" array, which yields an
                // empty list.
                for (int i = 0; jobs != null && i < jobs.length(); i++) {
                    JSONObject jobJSON = jobs.getJSONObject(i);
                    PendJob pendJob = new PendJob(jobJSON.optString("nJobID"), jobJSON.optString("dtAddedDate"),
                            jobJSON.optString("nStatus"), jobJSON.optString("sRoomNo"), jobJSON.optString("sGuestName"),
                            jobJSON.optString("sRemarks"), jobJSON.optString("nPicture"));
                    // The id is passed as a bound argument, so any text it holds is matched
                    // literally.
                    Cursor color = mobileDB.rawQuery("SELECT jobID FROM messageColor where jobID = ?", new String[]{pendJob.getJobId()});
                    // Finding any matching row is enough to mark the job.
                    if (color.moveToFirst()) {
                        pendJob.setColor();
                    }
                    color.close();
                    items.add(pendJob);
                }
                mobileDB.close();
            } catch (Exception e) {
                // Any failure leaves items holding the jobs parsed so far, and onPostExecute still
                // shows them.
                Log.e("Failed pend", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                pDialog.dismiss();
                pendJobsAdapter = new PendJobsAdapter(getActivity(), R.layout.pendjob, items);
                jobsListView.setAdapter(pendJobsAdapter);
            } catch (Exception ex) {
                Log.e("Failed pend", ex.toString());
            }
            // Sits outside the try, so the flag is cleared even when binding the list fails.
            Globals.getInstance().setPendingBeingReloaded(false);
        }
    }
}
