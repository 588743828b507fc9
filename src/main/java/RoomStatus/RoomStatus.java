/*
 * Shows a screen listing hotel rooms fetched as JSON from the app server, with a room-number
 * search box and a guest-name dialog for each room. onCreateView sets the labels for the current
 * language and replaces the shared Timer from Globals with one that refetches every 30 seconds. It
 * then starts a first fetch and wires the search and click listeners. Each fetch runs in an
 * AsyncTask whose onPostExecute calls parseJson to refill rooms, then reapplies the current search
 * text through getFilter, which rebuilds FilteredArrList and rebinds the list. A click finds the
 * room in either list and calls optionSelect, which fetches guest names on the calling thread
 * before building the dialog.
 */
package RoomStatus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomStatus extends Fragment{

    /**
     * Replaced in onCreateView by the Timer held in Globals, so each new view cancels the shared
     * timer and installs its own.
     */
    Timer timer = new Timer(true);
    /**
     * maid, ipaddress and currentLanguage are copied from Globals by getGlobalsVariable; maid
     * becomes the runnerID query value and ipaddress prefixes every request URL.
     */
    String maid;
    String ipaddress;
    String currentLanguage;

    View view;
    ListView roomsListView;
    RoomsAdapter roomsAdapter;
    /**
     * Filled only by parseJson and read by getFilter and the click handler; the same list object
     * is cleared and refilled, so adapters built on it see the new contents.
     */
    ArrayList<Rooms> rooms = new ArrayList<>();
    /**
     * Only an alias of rooms, set at the start of each getFilter call.
     */
    private ArrayList<Rooms> mOriginalValues;
    /**
     * Holds copies of the rooms whose number matches the search prefix; after every getFilter call
     * the list view shows this list.
     */
    ArrayList<Rooms> FilteredArrList = new ArrayList<>();
    EditText etSearch;
    boolean isOn = false;
    /**
     * Chooses which list the click handler indexes: 0 means rooms, 1 means FilteredArrList.
     */
    int filtered=0;
    private SwipeRefreshLayout laySwipe;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.roomstatus, container, false);

        roomsListView = (ListView) view.findViewById(R.id.jobs_list);

        // multi-language //
        TextView tvShowRoom = (TextView) view.findViewById(R.id.showRoom);
        TextView tvShowGuestName = (TextView) view.findViewById(R.id.showGuestName);
        TextView tvShowVIP = (TextView) view.findViewById(R.id.showVIP);
        TextView tvShowMaid = (TextView) view.findViewById(R.id.showMaid);
        TextView tvShowStatus = (TextView) view.findViewById(R.id.showStatus);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        // Must run before the language checks and the URL building below, which read the fields it
        // sets.
        getGlobalsVariable();
        // A language code other than "hk", "en" or "cn" leaves the texts defined in the layout.
        if("hk".equals(currentLanguage)){
            tvShowRoom.setText("房間");
            tvShowGuestName.setText("客人名稱");
            tvShowVIP.setText("VIP");
            tvShowMaid.setText("員工");
            tvShowStatus.setText("狀態");
            etSearch.setHint("搜索房間號碼");
        }
        if("en".equals(currentLanguage)){
            tvShowRoom.setText("Room");
            tvShowGuestName.setText("Guest");
            tvShowVIP.setText("VIP");
            tvShowMaid.setText("Maid");
            tvShowStatus.setText("Status");
            etSearch.setHint("Search by room number");
        }
        if("cn".equals(currentLanguage)){
            tvShowRoom.setText("房间");
            tvShowGuestName.setText("客人名称");
            tvShowVIP.setText("VIP");
            tvShowMaid.setText("员工");
            tvShowStatus.setText("状态");
            etSearch.setHint("搜索房间号码");
        }

        //start timer
        Globals g = Globals.getInstance();
        // A cancelled Timer cannot schedule again, so the one from an earlier view is cancelled
        // here and a new Timer is built below.
        timer = g.getTimer();
        if (timer != null) {
            timer.cancel();
            isOn = false;
        }

        // isOn turns true once this instance's task has fired. The old timer is cancelled above,
        // so a view created again after that schedules a new one here.
        if (!isOn) {
            timer = new Timer(true);
            // First run after 30 s, then every 30 s; the immediate load comes from the getJSON
            // call further down.
            timer.schedule(new MyTimerTask(), 30000, 30000);
            g.setTimer(timer);
        }

        // When the multi property is "1", only rooms for this user are requested through runnerID;
        // any other value requests all rooms.
        if (g.getMultiProperty().equals("1")){
            getJSON (ipaddress + "/getRoomStatus.php?runnerID=" + maid);
        } else {
            getJSON (ipaddress + "/getRoomStatus.php");
        }

         etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RoomStatus.this.getFilter(s);
                // From the first keystroke on, clicks index into FilteredArrList, and filtered is never
                // set back to 0.
                filtered=1;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if( etSearch != null) {
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Only the Done action is consumed, after hiding the keyboard; other actions
                    // return false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Built on rooms, which is empty until the first fetch finishes, so the list starts blank.
        roomsAdapter = new RoomsAdapter(getActivity(),R.layout.room,rooms);
        roomsListView.setAdapter(roomsAdapter);


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> container, View view, int position, long id) {


                // position is an index into the list the adapter currently holds. While filtered is 0
                // after a refresh, FilteredArrList holds every room in rooms order because the
                // search text is empty, so indexing rooms gives the same item.
                if(filtered==1){
                    Rooms room = FilteredArrList.get(position);

                    optionSelect(room.getRoomNumber());

                }else{
                Rooms room = rooms.get(position);

                optionSelect(room.getRoomNumber());
                }
            }
        };
        roomsListView.setOnItemClickListener(itemClickListener);


        return view;

    }

    public void getGlobalsVariable(){

        Globals g = Globals.getInstance();
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();

    }


    private void getJSON(final String url){

        // doInBackground runs on a worker thread and returns the body or "Error"; onPostExecute
        // runs on the UI thread and updates the list.
        class GetJSON extends AsyncTask<String,Void,String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                String uri = params[0];

                try {
                    URL url = new URL(uri);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder sb = new StringBuilder();
                    // these servers keep the default timeouts
                    Globals g = Globals.getInstance();
                    // The 3-second connect and read timeouts apply to any server other than the
                    // three listed.
                    if( !g.getAppServerIp().equals("http://203.0.113.10:9001/") &&
                            !g.getAppServerIp().equals("https://hotel-server.example/") &&
                            !g.getAppServerIp().equals("http://hotel-server.example:8080/")){
                        con.setConnectTimeout(3000);
                        con.setReadTimeout(3000);
                    }
                    InputStream is = con.getInputStream();

                    InputStreamReader inputStreamReader =  new InputStreamReader(is);
                    BufferedReader bufferedReader =  new BufferedReader(inputStreamReader);
                    String json;
                    // readLine drops line breaks, so each line gets "\n" again; the final trim
                    // removes the last one.
                    while((json = bufferedReader.readLine())!= null) {
                        sb.append(json + "\n");
                    }

                    bufferedReader.close();
                    inputStreamReader.close();
                    is.close();
                    System.out.println(sb.toString().trim());
                    return sb.toString().trim();

                }catch (SocketTimeoutException e){
                    // Every failure, timeouts included, collapses into the single "Error" marker
                    // that parseJson checks; a body that is exactly "Error" is handled the same
                    // way.
                    return "Error";
                }
                catch(Exception e){
                    return "Error";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The screen was left while the rooms were loading
                if (getActivity() == null) {
                    return;
                }
                // parseJson replaces rooms with the fetched ones, or keeps them when the fetch failed.
                parseJson(s);
                // This adapter over rooms is replaced at once by the one getFilter sets over
                // FilteredArrList; with empty search text that list holds every room.
                roomsAdapter = new RoomsAdapter(getActivity(),R.layout.room,rooms);
                roomsListView.setAdapter(roomsAdapter);
                RoomStatus.this.getFilter(etSearch.getText().toString());

            }
        }

        GetJSON gj = new GetJSON();
        gj.execute(url);
    }

    //josn parsing
    public void parseJson(String s){
        // "Error" shows the network message and leaves rooms unchanged. A reply that parses empties
        // rooms first; a missing "data" array then adds nothing, and missing fields become "" through
        // optString. A JSONException in the loop stops it but keeps the rooms already added.
        JSONObject obj;

        try{
            // s is never null here, because doInBackground returns either the trimmed body or
            // "Error".
            if (s.equals("Error")) {
                Globals g = Globals.getInstance();
                Snackbar.make(view, g.getNetworkErrMsg(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }else {
                obj = new JSONObject(s);
                // Cleared only after the text parses as a JSON object, so a reply that isn't JSON
                // leaves the previous rooms on screen.
                rooms.clear();
                JSONArray jsonArray = obj.optJSONArray("data");

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // optString gives "" for a missing key, so no stored field is null.
                        String room = jsonObject.optString("room").toString();
                        String datetime = jsonObject.optString("datetime").toString();
                        String statusCode = jsonObject.optString("RoomStatus").toString();
                        String jmaidId = jsonObject.optString("maid_id").toString();
                        String vip = jsonObject.optString("VIP").toString();
                        String current = jsonObject.optString("current").toString();
                        String guestName = jsonObject.optString("name").toString();
                        // The constructor takes guestName before vip and current, unlike the order
                        // the fields are read above.
                        rooms.add(new Rooms(room, datetime, statusCode, jmaidId, guestName, vip, current));
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Matches room numbers by case-insensitive prefix: with "12", rooms "1205" and "12a" stay, but
     * "312" is dropped. Empty text matches every room because every string starts with "". The
     * kept rooms are new Rooms objects, so setters on them do not change rooms.
     */
    public void getFilter(CharSequence c){
        mOriginalValues = rooms;
        FilteredArrList.clear();
        String constraint = c.toString().toLowerCase();
        for(int i = 0; i < mOriginalValues.size();i++){

            String data = mOriginalValues.get(i).getRoomNumber();
            if(data.toLowerCase().startsWith(constraint.toString())){
                FilteredArrList.add(new Rooms(
                                mOriginalValues.get(i).getRoomNumber(),
                                mOriginalValues.get(i).getDatetime(),
                                mOriginalValues.get(i).getRoomStatus(),
                                mOriginalValues.get(i).getjMaid(),
                                mOriginalValues.get(i).getGuestName(),
                                mOriginalValues.get(i).getVip(),
                                mOriginalValues.get(i).getCurrent()

                ));
            }
        }

        // A new adapter is set on every call instead of notifying the old one, so the list is
        // rebuilt on each keystroke and on each refresh.
        roomsAdapter = new RoomsAdapter (getActivity(), R.layout.room, FilteredArrList);
        roomsListView.setAdapter(roomsAdapter);

    }

    /**
     * Result buffer shared by optionSelect and parseJsonGuestName; it is cleared before each
     * fetch.
     */
    ArrayList<String> guestNames = new ArrayList<String>();
    /**
     * Set by getJSON2; lets the dialog tell a failed fetch apart from a room with no guests.
     */
    boolean guestNameFailed;
    /**
     * Fetches names synchronously, then builds the dialog from guestNames. When there are no names, the
     * dialog shows the "No Guest In This Room" line, or the network message if the fetch failed.
     */
    public void optionSelect(String roomno) {

        // Without this, names from the previously clicked room would show in this dialog.
        guestNames.clear();
        // Returns only after the HTTP call and parsing are done, so guestNames is complete when
        // read below.
        getNameFromHTTP(roomno);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);

        // The ScrollView lets a long list of names scroll inside the dialog.
        ScrollView sv = new ScrollView(getContext());
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);


        // With no names, one message line replaces the "Guest Name" heading.
        if(guestNames.size() == 0 ){
            TextView tv = new TextView(getContext());
            tv.setText(guestNameFailed ? Globals.getInstance().getNetworkErrMsg() : "No Guest In This Room");
            tv.setTextSize(25);
            ll.addView(tv);
        }else{
            TextView tv = new TextView(getContext());
            tv.setText("Guest Name " );
            tv.setTextSize(30);
            ll.addView(tv);
        }
        for(int i = 0; i<guestNames.size(); i++) {
            TextView tv = new TextView(getContext());
            tv.setText(guestNames.get(i));
            tv.setTextSize(25);
            ll.addView(tv);
        }

        builder.setView(sv);

        AlertDialog dialog = builder.create();

        dialog.show();
    }
    public void getNameFromHTTP(String room){
        // the guest names are fetched synchronously on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The room number is appended to the query as given, without URL encoding.
        String url2 = ipaddress + "/getGuestName.php?room_no=" + room;

        getJSON2(url2);

    }
    /**
     * No timeouts are set here, so a stalled server blocks the UI thread for the platform default.
     * An exception is printed and sets guestNameFailed.
     */
    private void getJSON2(final String url2){

        // Reset on each call so an earlier failure does not mark this fetch as failed.
        guestNameFailed = false;
        StringBuilder sb = null;
        try {
            URL url = new URL(url2);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            sb = new StringBuilder();
            InputStream is = con.getInputStream();
            InputStreamReader inputStreamReader =  new InputStreamReader(is);
            BufferedReader bufferedReader =  new BufferedReader(inputStreamReader);
            String json;
            while((json = bufferedReader.readLine())!= null) {
                sb.append(json + "\n");
            }

            bufferedReader.close();
            inputStreamReader.close();
            is.close();

        }catch(Exception e){
            System.out.println(e);
            guestNameFailed = true;
        }


        // When a failure comes after the builder exists, the partial or empty text still goes to
        // the parser, which then adds nothing.
        parseJsonGuestName(sb.toString().trim());



    }
    /**
     * Adds each "guestname" to guestNames, or "" when the field is absent. Empty or non-JSON text throws
     * JSONException before anything is added, so the dialog reports no guest.
     */
    public void parseJsonGuestName(String s){

        JSONObject obj;
        try {

            obj = new JSONObject(s);
            JSONArray jsonArray = obj.optJSONArray("data");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // optString gives "" for a missing "guestname", so such an entry shows as an
                    // empty line in the dialog.
                    String name = jsonObject.optString("guestname").toString();
                    guestNames.add(name);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Runs on the Timer's background thread. It sets isOn and starts a fresh fetch, whose result
     * replaces rooms on the UI thread.
     */
    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            isOn =  true;

            Globals g = Globals.getInstance();
            if (g.getMultiProperty().equals("1")){
                // The multi property is checked again on every tick, so a change in Globals takes
                // effect on the next refresh.
                getJSON (ipaddress + "/getRoomStatus.php?runnerID=" + maid);
            } else {
                getJSON (ipaddress + "/getRoomStatus.php");
            }

        }

        /**
         * Cancels only this task; the Timer it was scheduled on keeps its thread.
         */
        public void stop () {
            cancel();
        }
    }

}
