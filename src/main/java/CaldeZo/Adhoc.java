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

public class Adhoc extends Fragment {

    View view;
    ArrayList items = new ArrayList();
    JobsAdapter jobsAdapter;
    ListView jobsListView;

    //  Only Adhoc messages, newest first
    String query = "SELECT createDate,type,message,messageID,read,mPhoto FROM " + "message " + "where type = 'Adhoc' order by createDate desc";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.allmessage, container, false);
        jobsListView = (ListView) view.findViewById(R.id.jobs_list);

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
            pDialog.setMessage("Loading Inbox ...");

            Globals g = Globals.getInstance();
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
                SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor eachRaw = mobileDB.rawQuery(query, null);

                if (eachRaw.moveToFirst()) {
                    do {
                        String received = eachRaw.getString(eachRaw.getColumnIndex("createDate"));
                        String message = eachRaw.getString(eachRaw.getColumnIndex("message"));
                        String messageid = eachRaw.getString(eachRaw.getColumnIndex("messageID"));
                        String type = eachRaw.getString(eachRaw.getColumnIndex("type"));
                        String read = eachRaw.getString(eachRaw.getColumnIndex("read"));
                        String mPhoto = eachRaw.getString(eachRaw.getColumnIndex("mPhoto"));
                        items.add(new Job(type, message, messageid, received, read, mPhoto));
                    } while (eachRaw.moveToNext());
                }
                eachRaw.close();
                mobileDB.close();
            } catch (Exception e) {
                Log.e("Failed adhoc", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                pDialog.dismiss();
                jobsAdapter = new JobsAdapter(getActivity(), R.layout.job, items);
                jobsListView.setAdapter(jobsAdapter);
            } catch (Exception ex) {
                Log.e("Failed adhoc", ex.toString());
            }
        }
    }
}
