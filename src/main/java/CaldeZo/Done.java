/*
 * Lists every row of the local Job table, newest received first, with the same row layout as the
 * pending list. An AsyncTask does the work: onPreExecute shows a progress dialog the user cannot
 * cancel, doInBackground reads the rows into items, and onPostExecute closes the dialog and binds
 * the list.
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

import java.util.ArrayList;

/**
 * The runner's done and timed-out jobs, as CaldeZo stored them in the Job table.
 */
public class Done extends Fragment {

    View view;
    /**
     * Cleared in onCreateView before each load, because the pager can recreate the view of an
     * instance that already holds rows.
     */
    ArrayList<PendJob> items = new ArrayList<>();
    PendJobsAdapter pendJobsAdapter;
    ListView jobsListView;

    /**
     * Status is not filtered, so done and timed-out jobs appear together.
     */
    String query = "SELECT jobid,received,status,room,guestname,message,picture FROM Job order by received desc";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.allmessage, container, false);
        jobsListView = (ListView) view.findViewById(R.id.jobs_list);

        items.clear();
        new GetFixture().execute();

        return view;
    }

    //  Background Async Task to Load list
    class GetFixture extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private final String dbName = "Ccs3";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading Jobs ...");

            Globals g = Globals.getInstance();
            // English is the default message; "hk" and "cn" replace it.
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
                // Opens its own connection and closes it after the rows are read.
                SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor eachRaw = mobileDB.rawQuery(query, null);

                if (eachRaw.moveToFirst()) {
                    do {
                        // Arguments follow the PendJob constructor order, the same order Pend uses
                        // for server jobs.
                        items.add(new PendJob(eachRaw.getString(eachRaw.getColumnIndex("jobid")),
                                eachRaw.getString(eachRaw.getColumnIndex("received")),
                                eachRaw.getString(eachRaw.getColumnIndex("status")),
                                eachRaw.getString(eachRaw.getColumnIndex("room")),
                                eachRaw.getString(eachRaw.getColumnIndex("guestname")),
                                eachRaw.getString(eachRaw.getColumnIndex("message")),
                                eachRaw.getString(eachRaw.getColumnIndex("picture"))));
                    } while (eachRaw.moveToNext());
                }
                eachRaw.close();
                mobileDB.close();
            } catch (Exception e) {
                Log.e("Failed done", e.toString());
            }
            // The result is not used; onPostExecute works from items.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                pDialog.dismiss();
                // AsyncTask runs onPostExecute on the UI thread after doInBackground finishes, so
                // items is complete when it is bound here.
                pendJobsAdapter = new PendJobsAdapter(getActivity(), R.layout.pendjob, items);
                jobsListView.setAdapter(pendJobsAdapter);
            } catch (Exception ex) {
                Log.e("Failed done", ex.toString());
            }
        }
    }
}
