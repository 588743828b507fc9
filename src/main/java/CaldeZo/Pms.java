/*
 * Shows the PMS-type messages in a list. onCreateView inflates the layout, clears the shared items
 * list and starts GetFixture. That task shows a localized progress dialog and reads matching rows,
 * newest first, from the local SQLite database into items on a background thread. Back on the UI
 * thread, it dismisses the dialog and gives items to a new JobsAdapter on the list view.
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

public class Pms extends Fragment {

    View view;
    ArrayList items = new ArrayList();
    JobsAdapter jobsAdapter;
    ListView jobsListView;

    /**
     * Columns are read by name below, so their order here does not matter. Rows are limited to
     * type 'PMS' and sorted newest first.
     */
    String query = "SELECT createDate,type,message,messageID,read,mPhoto FROM " + "message " + "where type = 'PMS' order by createDate desc";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.allmessage, container, false);
        jobsListView = (ListView) view.findViewById(R.id.jobs_list);

        getGlobalsVariable();
        // Cleared before each load so that recreating the view does not append a second copy of
        // the rows.
        items.clear();

        new GetFixture().execute();

        return view;
    }

    //  Load the Globals instance
    public void getGlobalsVariable() {

        Globals.getInstance();
    }

    //  Background Async Task to Load list
    class GetFixture extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        // Database name to access
        private final String dbName = "Ccs3";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading Inbox ...");

            Globals g = Globals.getInstance();
            // The English text stays unless the language code is one of these two.
            if (g.getLanguage() == "hk") {
                pDialog.setMessage("載入中...");
            }
            if (g.getLanguage() == "cn") {
                pDialog.setMessage("载入中...");
            }
            pDialog.setIndeterminate(false);
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg) {
            String received = "", message = "", type = "", messageid = "", read = "", mPhoto = "";
            try {
                // Opened in private mode, which creates an empty database if none exists. In that
                // case the query fails and the error is logged.
                SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase (dbName, Context.MODE_PRIVATE, null);
                Cursor eachRaw = mobileDB.rawQuery(query, null);

                // An empty result skips the loop, leaving items empty and the list blank.
                if (eachRaw.moveToFirst()) {
                    do {
                        received = eachRaw.getString(eachRaw.getColumnIndex("createDate"));
                        message = eachRaw.getString(eachRaw.getColumnIndex("message"));
                        messageid = eachRaw.getString(eachRaw.getColumnIndex("messageID"));
                        type = eachRaw.getString(eachRaw.getColumnIndex("type"));
                        read = eachRaw.getString(eachRaw.getColumnIndex("read"));
                        mPhoto = eachRaw.getString(eachRaw.getColumnIndex("mPhoto"));

                        // Adding each row into ArrayList

                        items.add(new Job(type, message, messageid, received, read, mPhoto));

                    } while (eachRaw.moveToNext());
                }
                eachRaw.close();
                mobileDB.close();
            } catch (Exception e) {
                // Any failure is only logged. Rows added before it stay in items, and null is
                // returned either way.
                Log.e("Failed pms", e.toString());
            }
            return null;
        }

        // Once data get back, process the data and add it into the listview
        @Override
        protected void onPostExecute(String file_url) {
            try {
                // Runs on the UI thread after the background read, so the adapter gets the
                // finished list.
                pDialog.dismiss();

                // updating listview
                jobsAdapter = new JobsAdapter(getActivity(), R.layout.job, items);
                jobsListView.setAdapter(jobsAdapter);

            } catch (Exception ex) {

                Log.e("Failed pms", ex.toString());
            }
        }
    }
}
