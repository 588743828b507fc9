/*
 * Builds the job dispatch screen as five tabs over a ViewPager, prepares the local SQLite
 * database, stores the runner's done jobs in it, and keeps job counts in two tab titles.
 * onCreateView reads the user id, server address and language from the Globals singleton, then
 * calls setLanguage, databaseSetup, getJSON and setUI in that order. Titles must exist before
 * setUI adds the tabs, and the Job table must be recreated before parseJson fills it. Count
 * updates run on background threads that post the new title text to the UI thread, and they are
 * started again on resume and on tab selection.
 */
package CaldeZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldeZo extends Fragment {
    /**
     * The inflated layout; setUI finds the tab strip and pager in it, and parseJson anchors its
     * Snackbar to it.
     */
    View view;
    /**
     * Runner id and server base address from Globals; each request URL below is ipaddress, a
     * script path and runnerID=maid.
     */
    String username, maid,ipaddress;
    /**
     * Replaced by a new instance whenever the PEND tab is selected, so the pager builds fresh
     * fragments.
     */
    PagerAdapter adapter;
    TabLayout tabLayout;
    ViewPager viewPager;
    private boolean isReceiverRegistered;
    /**
     * Tab titles set by setLanguage; tab2 and tab5 are also the prefixes of the count text shown
     * under PEND and DONE.
     */
    String tab1, tab2, tab3, tab4, tab5;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    BroadcastReceiver mBroadcastReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private boolean isOnPause = false;
    String dbName="Ccs3";
    String tableName="Message";
    /**
     * Copied from Globals on each tab selection, so its value is shared across instances of this
     * fragment.
     */
    Boolean tabPageBrowsed=false;
    String currentLanguage;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays 0 when there are no arguments, so the first tab is shown.
        int tabIndex = 0;
        view = inflater.inflate(R.layout.caldezo, container, false);
        getGlobalsVariable();
        // Arguments exist only when the fragment was made through newInstance.
        if (null != getArguments()) {
            tabIndex = getArguments().getInt("TAB_INDEX");
            Globals g = Globals.getInstance();
            // Kept in Globals because onResume reads the tab to show from there, not from the
            // arguments.
            g.setLastPushNotificationType(tabIndex);
        }
        // Must run before setUI, which reads tab1 to tab5 when it adds the tabs.
        setLanguage();
        // Drops and recreates the Job table, so the insert from getJSON starts from an empty
        // table.
        databaseSetup();
        // Fetches the runner's done jobs and writes them to Job, the table the DONE tab lists.
        getJSON(ipaddress + "/getDoneJob.php?runnerID=" + maid);
        setUI(tabIndex);

        return view;
    }

    /**
     * Records the tab in Globals straight away as well as in the arguments, so both onCreateView
     * and onResume see the same index.
     */
    public static CaldeZo newInstance(int tabIndex) {
        Globals g = Globals.getInstance();
        g.setLastPushNotificationType(tabIndex);

        CaldeZo fragment = new CaldeZo();
        try{
        Bundle bundle = new Bundle(1);
        bundle.putInt("TAB_INDEX", tabIndex);
        fragment.setArguments(bundle);
        } catch (Exception e) {
        }
        return fragment;
    }

    /**
     * Marks the dispatch page as showing; the roster screen sets the same flag back to false.
     */
    public void getGlobalsVariable(){
        Globals g = Globals.getInstance();
        g.setOnJobDispatchPage(true);
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
    }

    @Override
    public void onResume() {
        super.onResume();
        Globals g = Globals.getInstance();
        // viewPager is assigned in setUI, which runs from onCreateView before onResume, so it is
        // set by now.
        reloadUI(g.getLastPushNotificationType());

    }

    /*
    Create the local tables if they do not exist, purge old messages
    and recreate the Job table
     */
    public void databaseSetup(){
        Globals g = Globals.getInstance();
        // Number of days a message is kept.
        int day = g.getDeleteHistoryDay();
        String tableJob="Job";
        String tableDebug="Debug";
        SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        mobileDB.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (received DATETIME, type VARCHAR,message VARCHAR,messageID VARCHAR,createDate DATETIME,read VARCHAR, mPhoto VARCHAR, msgid VARCHAR);");
        mobileDB.execSQL("CREATE TABLE IF NOT EXISTS messageColor (jobID VARCHAR);");
        // Given a day value of 7, rows received before the date seven days ago are removed.
        mobileDB.execSQL("DELETE FROM "+tableName+" where received < strftime('%Y-%m-%d',date('now','localtime','-"+day+" days'))");
        // SQLite table names ignore case, so this is the same table; comparing only date parts
        // also removes rows from the cutoff day itself.
        mobileDB.execSQL("DELETE FROM message where strftime('%Y-%m-%d',received) <= strftime('%Y-%m-%d',date('now','localtime','-"+day+" days'))");
        // Dropping the table each time leaves it holding only the jobs from the latest server
        // response.
        mobileDB.execSQL("DROP TABLE IF EXISTS "+tableJob);
        mobileDB.execSQL("CREATE TABLE IF NOT EXISTS "+tableJob+" (jobid INT,received DATETIME,status VARCHAR,room VARCHAR,guestname VARCHAR,message VARCHAR, picture VARCHAR);");
        mobileDB.execSQL("CREATE TABLE IF NOT EXISTS "+tableDebug+" (messageID VARCHAR, user VARCHAR, received DATETIME, errMessage VARCHAR);");
        mobileDB.close();
        // Runs after close, so the copy includes the changes made above.
        copyFile();
    }

    /**
     * Copies the database file into the app's files directory under the name iConnect, overwriting
     * any earlier copy; nothing happens if the source file is missing.
     */
    public void copyFile(){
        try {
            File sd = getActivity().getFilesDir();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "/data/hk.com.peltalia.iconnectv1/databases/Ccs3";
                String backupDBPath = "iConnect";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        // Copies the whole file, from position 0 for its full size.
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and also recorded through Globals rather than thrown.
            Log.w("Settings Backup", e);
            Globals.getInstance().throwExceptionAndWriteToLocalDB("CaldeZo.java","copyFile()","Error on copy the local DB file", e);
        }
    }

    /**
     * Both calls start threads and return at once; the titles change when the server answers.
     */
    public void updateNoOfJobs(){
        updateNoOfPendJobs();
        updateNoOfCompletedJobs();
    }

    /*
    Set the initial UI of Tabs
     */
    public void setUI(int tabIndex){

        Globals g = Globals.getInstance();
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Clears existing tabs so that calling setUI again does not add duplicates.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(tab1));
        tabLayout.addTab(tabLayout.newTab().setText(tab2));
        tabLayout.addTab(tabLayout.newTab().setText(tab3));
        tabLayout.addTab(tabLayout.newTab().setText(tab4));
        tabLayout.addTab(tabLayout.newTab().setText(tab5));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The count passed is 5, so the pager only asks for positions 0 to 4.
        adapter = new PagerAdapter(getActivity().getSupportFragmentManager(), tabLayout.getTabCount());
        // With five pages, a limit of five keeps all of them alive, so swiping does not recreate
        // them.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        g.getLastPushNotificationType();
        int myTabIndex = tabIndex;
        // Position 0 is already current after setAdapter, so only other indexes need setting.
        if (myTabIndex > 0) {
            viewPager.setCurrentItem(myTabIndex);
        }
        // Keeps the tab strip in step with swipes on the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                Globals g = Globals.getInstance();
                tabPageBrowsed = g.getTabPageBrowsed();
                // Counts refresh on any tab but the first, and on the first only once another tab
                // has been visited (the flag held in Globals).
                if (tabPageBrowsed || position > 0) {
                    updateNoOfJobs();
                }
                // Installing a new adapter on the PEND tab makes the pager create new fragments,
                // so Pend loads its list from the server again.
                if ( position == 1) {
                    adapter = new PagerAdapter(getActivity().getSupportFragmentManager(), tabLayout.getTabCount());
                    viewPager.setAdapter(adapter);
                }
                if (position > 0) g.setTabPageBrowsed(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Moves the pager to whichever tab is now selected.
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                updateNoOfJobs();
                Globals g = Globals.getInstance();

                // Rebuilds PEND only while no Pend load is running; Pend's loader sets this flag
                // in onPreExecute and clears it in onPostExecute.
                if (position == 1 && g.getPendingBeingReloaded() == false ) {
                    adapter = new PagerAdapter(getActivity().getSupportFragmentManager(), tabLayout.getTabCount());
                    viewPager.setAdapter(adapter);
                }
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    /*
    Set the tab titles for the current language (hk, en or cn)
     */
    public void setLanguage() {

        if ("hk".equals(currentLanguage)) {
          tab1 = "全部信息";
          tab2 = "未完成";
          tab3 = "特設信息";
          tab4 = "PMS信息";
          tab5 = "完成";
        }

        if ("en".equals(currentLanguage)) {
          tab1 = "ALL MSG";
          tab2 = "PEND";
          tab3 = "ADHOC";
          tab4 = "PMS";
          tab5 = "DONE";
        }

        // Any other language code leaves the titles as they were before.
        if ("cn".equals(currentLanguage)) {
          tab1 = "全部信息";
          tab2 = "未完成";
          tab3 = "特设信息";
          tab4 = "PMS信息";
          tab5 = "完成";
        }
        }

    public void reloadUI(int tabIndex) {
        // Refreshes both counts, then shows the tab stored in Globals.
        updateNoOfJobs();
        viewPager.setCurrentItem(tabIndex);
    }


    /**
     * Counts Job rows with status '0' and returns the count as text; the result is an empty string
     * if the query gives no row.
     */
    public String getNumberOfDoneJob(){
        SQLiteDatabase mobileDB;
        String doneJobCount="";
        mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        // count(*) yields one row, so the loop body runs once.
        String query="Select count(*) as count from job where status='0'";
        Cursor eachRaw = mobileDB.rawQuery(query, null );
        try {
            if (eachRaw.moveToFirst()) {
                do {
                    doneJobCount = eachRaw.getString(eachRaw.getColumnIndex("count"));
                } while(eachRaw.moveToNext());
            }
            // closing connection
            eachRaw.close();
            mobileDB.close();
        } catch (Exception ex) {
            Log.e("Failed Done in Main",ex.toString());
        }
        return doneJobCount;
    }
    /**
     * Same as getNumberOfDoneJob but for status '7'.
     */
    public String getNumberOfTimeoutJob(){
        SQLiteDatabase mobileDB;
        String timeoutJobCount="";
        mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        String query="Select count(*) as count from job where status='7'";
        Cursor eachRaw = mobileDB.rawQuery(query, null );
        try {
            if (eachRaw.moveToFirst()) {
                do {
                    timeoutJobCount = eachRaw.getString(eachRaw.getColumnIndex("count"));
                } while(eachRaw.moveToNext());
            }
            // closing connection
            eachRaw.close();
            mobileDB.close();
        } catch (Exception ex) {
            Log.e("Failed timeout in main",ex.toString());
        }
        return timeoutJobCount;
    }
    /**
     * Reads both counts from the local Job table on the UI thread and builds the DONE title as
     * timeouts/done; with 2 timeouts and 5 done it reads "DONE\n(2/5)".
     */
    private void updateNoOfTOAndDJobs() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            String timeoutJobCount="";
            String doneJobCount="";
            SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            String queryTimeout="Select count(*) as count from job where status='7'";
            String queryDone="Select count(*) as count from job where status='0'";
            Cursor eachTimeoutRaw = mobileDB.rawQuery(queryTimeout, null );
            Cursor eachDoneRaw = mobileDB.rawQuery(queryDone, null );
                try{

                    if (eachDoneRaw.moveToFirst()) {
                        do {
                            doneJobCount = eachDoneRaw.getString(eachDoneRaw.getColumnIndex("count"));
                        } while(eachDoneRaw.moveToNext());

                    }
            eachDoneRaw.close();


                    if (eachTimeoutRaw.moveToFirst()) {
                        do {
                            timeoutJobCount = eachTimeoutRaw.getString(eachTimeoutRaw.getColumnIndex("count"));
                        } while(eachTimeoutRaw.moveToNext());
                    }

            eachTimeoutRaw.close();
            mobileDB.close();

            tabLayout.getTabAt(4).setText(tab5+"\n("+timeoutJobCount+"/"+doneJobCount+")");
                    int z=(1/0);
        } catch (Exception e) {
            Globals.getInstance().throwExceptionAndWriteToLocalDB("CaldeZo.java","updateNoOfTOAndDJobs()","Error on getting number of timeout jobs and done jobs from php and displaying on UI", e);
        }
            }
        });
    }

    /**
     * Asks the server for the completed counts and writes them under the DONE title, index 4.
     */
    private void updateNoOfCompletedJobs() {
        new Thread(new Runnable() {
            public void run() {
                HttpClient Client = new DefaultHttpClient();
                String URL = ipaddress + "/getDoneJobCount.php?runnerID=" + maid;
                try {
                    HttpGet httpget = new HttpGet(URL);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String myResults = Client.execute(httpget, responseHandler);
                    // The body "3/12" gives 3 timeouts and 12 done; a body with no slash, such as
                    // "12", gives 0 timeouts and 12 done.
                    String[] completedJobCounts = myResults.split("/");
                    String timeoutJobCount = "";
                    String doneJobCount = "";

                    if (completedJobCounts.length > 1) {
                        timeoutJobCount = completedJobCounts[0];
                        doneJobCount = completedJobCounts[1];
                    } else {
                        timeoutJobCount = "0";
                        doneJobCount = completedJobCounts[0];
                    }

                    final String counts = "\n("+timeoutJobCount+"/"+doneJobCount+")";
                    // the answer is shown on the UI thread; a left screen has no activity and ends here
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            tabLayout.getTabAt(4).setText(tab5+counts);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("Failed Completed Cnts",ex.toString());
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread on the request and returns the response body, or "0" if the
     * request fails.
     */
    public String getNumberOfPendJob(){
        String pendJobCount="0";
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Allows everything on this thread's StrictMode policy, so a network call from the UI
        // thread does not throw.
        StrictMode.setThreadPolicy(policy);

        HttpClient Client = new DefaultHttpClient();
        String URL = ipaddress + "/getPendingJobCount.php?runnerID="+maid;
        try {
            HttpGet httpget = new HttpGet(URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            pendJobCount = Client.execute(httpget, responseHandler);
        } catch (Exception ex) {
            Log.e("Failed",ex.toString());
        }
        return pendJobCount;
    }
    /**
     * Shows the server's whole response body in brackets under the PEND title at index 1; a body
     * of 4 gives "PEND\n(4)".
     */
    private void updateNoOfPendJobs() {
        new Thread(new Runnable() {
            public void run() {
                HttpClient Client = new DefaultHttpClient();
                String URL = ipaddress + "/getPendingJobCount.php?runnerID="+maid;
                try{
                    HttpGet httpget = new HttpGet(URL);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    final String myResults = Client.execute(httpget, responseHandler);
                    // the answer is shown on the UI thread; a left screen has no activity and ends here
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            tabLayout.getTabAt(1).setText(tab2+"\n("+myResults+")");
                        }
                    });
                } catch (Exception ex) {
                    Log.e("Failed Pend Cnt",ex.toString());
                }
            }
        }).start();
    }


    /**
     * Reads the response line by line, joins the lines with newlines and trims the result; on any
     * failure data stays empty, and parseJson is still called.
     */
    public void getJSON(final String url){
        String data = "";
        try {
            URL url2 = new URL(url);
            HttpURLConnection con = (HttpURLConnection) url2.openConnection();
            StringBuilder sb = new StringBuilder();
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String json;
            while((json = br.readLine()) != null) {
                sb.append(json+"\n");
            }
            br.close();
            isr.close();
            is.close();
            data = sb.toString().trim();
        } catch(Exception e) {
            e.printStackTrace();
        }
        parseJson(data);
    }
    /**
     * The literal response "Error" shows the network error message; otherwise the body must be an
     * object whose "data" array holds one job per element, each written as one Job row.
     */
    public void parseJson(String strJson){
        // try-with-resources closes the database even when parsing throws.
        try (SQLiteDatabase mobileDB = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null)) {
            String picture="";

            if (strJson.equals("Error")) {
                Snackbar.make(view, Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            else {
                JSONObject jsonObj = new JSONObject(strJson);
                // Without a "data" array nothing is inserted.
                JSONArray messages = jsonObj.optJSONArray("data");
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject jobJSON = messages.getJSONObject(i);
                        // optInt gives 0 when the key is missing or not a number.
                        int id = jobJSON.optInt("nJobID");
                        String date = jobJSON.optString("dtAddedDate").toString();
                        int status = jobJSON.optInt("nStatus");
                        String room = jobJSON.optString("sRoomNo").toString();
                        String guestname = jobJSON.optString("sGuestName").toString();
                        String message = jobJSON.optString("sRemarks").toString();
                        // optString returns an empty string, not null, for a missing key, so
                        // picture is reassigned on every row.
                        if (jobJSON.optString("nPicture") != null) {
                            picture = jobJSON.optString("nPicture").toString();
                        }
                        // bound values keep quotes in the server data from breaking the statement
                        mobileDB.execSQL("INSERT INTO Job (jobid,received,status,room,guestname,message,picture) Values (?,?,?,?,?,?,?);",
                                new Object[]{String.valueOf(id), date, String.valueOf(status), room, guestname, message, picture});
                    }
                }

            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; the rows inserted before the failure stay in the
            // table.
            e.printStackTrace();
        }

    }
}
