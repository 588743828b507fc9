/*
 * Shows the stored messages in a list, newest first. onCreateView inflates the layout, empties the
 * shared items list and starts GetFixture. The task shows a progress dialog, then reads each row
 * of the message table into a Job on a background thread, and on the UI thread wraps the filled
 * list in a JobsAdapter on the ListView. The fragment and the task share items, so it must be
 * cleared before execute, not after, or the new rows would be lost.
 */
package CaldeZo;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class AllMessage extends Fragment {

    View view;
    ListView jobsListView;
    /**
     * Rows are sorted by the received column, but the loop below takes each Job's date from
     * createDate, so the order shown need not follow the dates shown.
     */
    String query = "SELECT * from message order by received desc";
    /**
     * Emptied before each load, so a view made again lists each row once.
     */
    ArrayList items = new ArrayList();
    JobsAdapter jobsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.allmessage, container, false);
        // Looked up once here and kept in a field because onPostExecute sets the adapter on it
        // later, on another callback.
        jobsListView = (ListView)view.findViewById(R.id.jobs_list);

        getGlobalsVariable();
        items.clear();
        new AllMessage.GetFixture().execute();

        return view;
    }

    public void getGlobalsVariable()
    {
        Globals g = Globals.getInstance();
    }

    class GetFixture extends AsyncTask<String, String, String> {


        private ProgressDialog pDialog;
        private final String dbName = "Ccs3";

        @Override

        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Loading Inbox ...");
                Globals g = Globals.getInstance();

                // The English message set above stays unless one of these checks picks a localized
                // one; they are separate ifs, so the last match wins.
                if (g.getLanguage() == "hk")
                {
                    pDialog.setMessage("載入中...");
                }
                if (g.getLanguage() == "cn")
                {
                    pDialog.setMessage("载入中...");
                }

                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } catch (Exception ex) {
                Log.e("Failed :", ex.toString());

            }
        }

        @Override
        protected String doInBackground(String... arg) {

            // A screen left before this runs has no activity; the one stored in Globals opens the
            // same database.
            Activity current = getActivity();
            if (current == null) current = Globals.getInstance().getActivity();
            // Opens the database named by dbName in private mode, creating the file if it is
            // missing; the same name must be used wherever messages are written.
            SQLiteDatabase mobileDB = current.openOrCreateDatabase(dbName, Activity.MODE_PRIVATE, null);
            Cursor eachRaw = mobileDB.rawQuery(query, null);

            // moveToFirst returns false on an empty result, so an empty table leaves items empty
            // and the list shows nothing.
            if (eachRaw.moveToFirst()){
                do {
                    String received = eachRaw.getString(eachRaw.getColumnIndex("createDate"));
                    String message = eachRaw.getString(eachRaw.getColumnIndex("message"));
                    String messageid = eachRaw.getString(eachRaw.getColumnIndex("messageID"));
                    String type = eachRaw.getString(eachRaw.getColumnIndex("type"));
                    String read = eachRaw.getString(eachRaw.getColumnIndex("read"));
                    String mPhoto = eachRaw.getString(eachRaw.getColumnIndex("mPhoto"));
                    // Argument order is type, message, messageid, date, read, photo; the date
                    // passed is the createDate value.
                    Job job = new Job(type, message, messageid, received, read, mPhoto);
                    items.add(job);

                }while (eachRaw.moveToNext());
            }

            // The cursor is closed before its database.
            eachRaw.close();
            mobileDB.close();
            return null;
        }

        protected void onPostExecute(String file_url) {

            pDialog.dismiss();

            // Same fallback as in doInBackground, so the adapter still gets a context when the
            // fragment is no longer attached.
            Activity current;
            if (getActivity() == null)
            {
                Globals g = Globals.getInstance();
                current = g.getActivity();
            }else
            {
                current = getActivity();
            }

            jobsAdapter = new JobsAdapter(current, R.layout.job, items);
            jobsListView.setAdapter(jobsAdapter);
        }
    }

}
