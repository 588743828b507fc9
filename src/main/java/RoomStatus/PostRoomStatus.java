/*
 * A screen for posting a room's status to a server: the user enters a room number and picks one of
 * seven status options. When the view is created, it reads user, server, language and right
 * settings from Globals. It then fetches the option labels, the values to post and which options
 * to show from getRoomStatusSetting.php, and applies them together with the language texts. After
 * that, run() wires the listeners. Room lookups against CheckGuestName.php fill a guest-name field
 * and turn Submit on or off. Submit repeats the lookup, posts the form to posting.php, clears it
 * on "Success", and may switch to the CyvaRia fragment.
 */
package RoomStatus;

import CyvaRia.CyvaRia;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's fields hold the status options, the server settings and the localized messages.
 * These fields are shared by onCreateView, run()'s listeners, setRoomNumber and parseJsonSetting.
 */
public class PostRoomStatus extends Fragment {
    String maid;
    Button bSubmit;
    EditText etRoom;
    private RadioGroup radioGroupId;
    private RadioButton radioRoomStatus;
    String ipaddress;
    View view;
    /**
     * This is an index into the server's rsclass array, picking which visibility pattern applies.
     * getGlobalsVariable overwrites it, so "2" is used only if Globals returns it.
     */
    String right="2";
    /**
     * Each entry matches one radio button in order. "0" hides that button, and any other value
     * leaves it visible. By default only the seventh option is hidden, but parseJsonSetting can
     * replace the whole array.
     */
    String[] rsdisplay = {"1","1","1","1","1","1","0"};
    String currentLanguage;
    /**
     * These are the texts shown on the seven buttons. On submit, the checked button's text is
     * matched against them in order to find the matching rsNvalue to post.
     */
    String rs1label="VC", rs2label="VD",rs3label="OC",rs4label="OD",rs5label="VI (VCI)",rs6label="OI (OCI)",rs7label="VP";
    /**
     * These are the codes sent as status_code, paired by position with the labels above. The
     * server's rsvalues can replace them.
     */
    String rs1value="VC", rs2value="VD",rs3value="OC",rs4value="OD",rs5value="VI",rs6value="OI",rs7value="VP";
    String activeRoomNo;
    EditText txtEdit;
    int roomChecks=0;

    /**
     * These stay null unless one of the three language branches in onCreateView assigns them.
     */
    String postedMsg,errorMsg2;
    String errorRoomNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view must be inflated first, because every later lookup, including the one in run(),
        // goes through this field.
        view = inflater.inflate(R.layout.postroomstatus, container,
                false);

        // Settings must be loaded before initRoomStatusCodes, which needs maid, ipaddress, right
        // and currentLanguage.
        getGlobalsVariable();
        // The comparison uses ==, so it holds only when ipaddress is the same String object as
        // this literal. In that case the fourth option is relabeled VP. Server-supplied labels and
        // values loaded on the next line still take precedence.
        if (ipaddress == "http://203.0.113.10:5000/jobassigned2018") {
            rs4label="VP";
            rs4value="VP";
        }
        // This runs before the buttons are labeled, so the labels and rsdisplay from the server
        // are what gets applied below.
        initRoomStatusCodes();

        // Labels
        TextView tvShowRoom = (TextView) view.findViewById(R.id.Room);
        TextView tvguestname = (TextView) view.findViewById(R.id.GuestName);
        TextView tvStatus = (TextView) view.findViewById(R.id.Status);
        RadioButton rbRS1 = (RadioButton) view.findViewById(R.id.radio_RS1);
        RadioButton rbRS2 = (RadioButton) view.findViewById(R.id.radio_RS2);
        RadioButton rbRS3 = (RadioButton) view.findViewById(R.id.radio_RS3);
        RadioButton rbRS4 = (RadioButton) view.findViewById(R.id.radio_RS4);
        RadioButton rbRS5 = (RadioButton) view.findViewById(R.id.radio_RS5);
        RadioButton rbRS6 = (RadioButton) view.findViewById(R.id.radio_RS6);
        RadioButton rbRS7 = (RadioButton) view.findViewById(R.id.radio_RS7);
        rbRS1.setText(rs1label);
        rbRS2.setText(rs2label);
        rbRS3.setText(rs3label);
        rbRS4.setText(rs4label);
        rbRS5.setText(rs5label);
        rbRS6.setText(rs6label);
        rbRS7.setText(rs7label);

        //Initialize radiobutton visibility according to right
        try {
            // rsdisplay may come from the server with fewer than seven entries. For example,
            // "10110" gives five entries: button 2 is hidden, the check at index 5 throws, and
            // buttons 6 and 7 keep their layout visibility. The catch stops at the first missing
            // entry.
            if (rsdisplay[0].compareTo("0")==0){
                rbRS1.setVisibility(View.GONE);
            }
            if (rsdisplay[1].compareTo("0")==0) {
                rbRS2.setVisibility(View.GONE);
            }
            if (rsdisplay[2].compareTo("0")==0) {
                rbRS3.setVisibility(View.GONE);
            }
            if (rsdisplay[3].compareTo("0")==0) {
                rbRS4.setVisibility(View.GONE);
            }
            if (rsdisplay[4].compareTo("0")==0) {
                rbRS5.setVisibility(View.GONE);
            }
            if (rsdisplay[5].compareTo("0")==0){
                rbRS6.setVisibility(View.GONE);
            }
            if (rsdisplay[6].compareTo("0")==0){
                rbRS7.setVisibility(View.GONE);
            }
        } catch (ArrayIndexOutOfBoundsException e){

        }





        // Submit button
        bSubmit = (Button) view.findViewById(R.id.buttonSubmit);

        // set language according to user setting
        if(currentLanguage == "hk"){

            tvShowRoom.setText("房間 :");
            tvguestname.setText("客人名稱 :");
            tvStatus.setText("房間狀態 :");
            bSubmit.setText("送出");
            errorRoomNumber = "房間號碼錯誤";
            postedMsg = "發送成功";
            errorMsg2 = "發送失敗";
        }
        if(currentLanguage == "en"){

            tvShowRoom.setText("Room Number :");
            tvguestname.setText("Guest Name :");
            tvStatus.setText("Room Status :");
            bSubmit.setText("SUBMIT");
            errorRoomNumber = "Wrong room number";
            postedMsg = "Posted Successfully";
            errorMsg2 = "Posting Failed";
        }
        if(currentLanguage == "cn"){

            tvShowRoom.setText("房间 :");
            tvguestname.setText("客人名称 :");
            tvStatus.setText("房间状态 :");
            bSubmit.setText("送出");
            errorRoomNumber = "房间号码错误";
            postedMsg = "发送成功";
            errorMsg2 = "发送失败";
        }

        // This needs the inflated view and the errorRoomNumber/postedMsg/errorMsg2 set above.
        run();
        return view;
    }

    public void getGlobalsVariable(){
        Globals g = Globals.getInstance();
        maid = g.getUserId();
        right = g.getRoomStatusPostingRight();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
        activeRoomNo = g.getActiveRoomNo();
    }

    public  void  run(){

        // Relaxes StrictMode for the current thread so the synchronous HTTP calls the listeners
        // make do not trigger policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        final Globals g = Globals.getInstance();

        bSubmit = (Button) view.findViewById(R.id.buttonSubmit);
        txtEdit = (EditText)view.findViewById(R.id.editRoom);
        // Prefills the room field with the active room from Globals.
        txtEdit.setText(g.getActiveRoomNo());
        etRoom = txtEdit;
        radioGroupId = (RadioGroup) view.findViewById(R.id.radioRoomStatus);

        // A snapshot of ipaddress taken now. The focus listener and the submit lookup use it,
        // while setRoomNumber and the post itself read the field.
        final String finalIpAddress = ipaddress;
        //Check Room Number and get guest name by calling custom setRoomNumber method
        radioGroupId.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of status repeats the room lookup, so Submit's enabled state reflects
                // both the room and the chosen status.
                setRoomNumber();
            }
        });

        if (txtEdit != null) {
            txtEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Only the Done action is handled. Returning false for other actions leaves
                    // them to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        setRoomNumber();

                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(txtEdit.getWindowToken(), 0);

                        return true;
                    }
                    return false;
                }
            });
        }


        //Check Room Number and get guest name
        txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when focus leaves the field. It repeats setRoomNumber's logic, but
                // prefixes a space to the guest name.
                if (!hasFocus) {
                    EditText t = (EditText) v;
                    String Room = t.getText().toString();
                    Log.i("Lost Focus", Room);

                    //httpclient
                    HttpClient Client = new DefaultHttpClient();
                    String SetServerString = "";

                    String URL = finalIpAddress + "/CheckGuestName.php?RoomNumber=" + Room;
                    Log.i("URL", URL);

                    // Create Request to server and get response
                    try {

                        HttpGet httpget = new HttpGet(URL);
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        // BasicResponseHandler throws for non-success status codes. The catch
                        // below then leaves the guest field and Submit unchanged.
                        SetServerString = Client.execute(httpget, responseHandler);

                        Log.i("Response", SetServerString);

                        // An empty body means the room is unknown. The guest field shows
                        // errorRoomNumber, which also makes the following check true, so Submit is
                        // disabled.
                        if(SetServerString.equals("")){
                            EditText et = (EditText) view.findViewById(R.id.editText1);
                            et.setText(errorRoomNumber);

                            et.setEnabled(false);
                            if (radioGroupId.getCheckedRadioButtonId() == -1 || (et.getText().toString()).equals(errorRoomNumber)) {
                                bSubmit.setEnabled(false);
                            }
                        }else{
                            EditText et = (EditText) view.findViewById(R.id.editText1);
                            et.setText(" "+ SetServerString);
                            // Submit is enabled only when a status is checked and the field does
                            // not hold the error text.
                            if (radioGroupId.getCheckedRadioButtonId() != -1 && !(et.getText().toString()).equals(errorRoomNumber)) {
                                bSubmit.setEnabled(true);
                            }
                            et.setEnabled(false);
                        }

                    } catch (Exception ex) {
                        Log.e("Failed", ex.toString());
                    }




                }

            }

        });

        //submit button pressed
        bSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            try
            {
                // Concatenating with "" keeps Room a non-null String for the checks below.
                String Room = ""+ etRoom.getText().toString();

                final String GuestName;



                final EditText et = (EditText) view.findViewById(R.id.editText1);

                //httpclient
                HttpClient Client = new DefaultHttpClient();
                String SetServerString = "";

                String URL = finalIpAddress + "/CheckGuestName.php?RoomNumber=" + Room;
                Log.i("URL", URL);

                // Create Request to server and get response
                try {

                    HttpGet httpget = new HttpGet(URL);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    SetServerString = Client.execute(httpget, responseHandler);

                    Log.i("Response", SetServerString);

                    if(SetServerString.equals("")){

                        et.setText(errorRoomNumber);

                        et.setEnabled(false);
                        if (radioGroupId.getCheckedRadioButtonId() == -1 || (et.getText().toString()).equals(errorRoomNumber)) {
                            bSubmit.setEnabled(false);
                        }
                    }else{

                        et.setText(" "+ SetServerString);
                        if (radioGroupId.getCheckedRadioButtonId() != -1 && !(et.getText().toString()).equals(errorRoomNumber)) {
                            bSubmit.setEnabled(true);
                        }
                        et.setEnabled(false);
                    }

                } catch (Exception ex) {
                    Log.e("Failed", ex.toString());
                }


                // If the lookup threw, this is whatever the field held before.
                GuestName = et.getText().toString();


                // Posting is refused for an empty room, a room the lookup rejected, or no status
                // chosen. Each of these shows the failure message.
                if (Room.equals("") || GuestName.equals(errorRoomNumber) || radioGroupId.getCheckedRadioButtonId() == -1) {


                    Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();


                }else{

                    int selectedOption = radioGroupId
                            .getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    radioRoomStatus = (RadioButton) view.findViewById(selectedOption);

                    String RS = "" + radioRoomStatus.getText().toString();
                    String statuscode = "";
                    // The label is matched back to its value by position; for example, if rbRS3
                    // reads "OC", status_code becomes rs3value. If two labels are equal, the first
                    // match wins. If none match, statuscode stays "".
                    if(RS.equals(rs1label)){statuscode = rs1value;}
                    else if(RS.equals(rs2label)) {statuscode = rs2value;}
                    else if(RS.equals(rs3label)) {statuscode = rs3value;}
                    else if(RS.equals(rs4label)) {statuscode = rs4value;}
                    else if(RS.equals(rs5label)) {statuscode = rs5value;}
                    else if(RS.equals(rs6label)) {statuscode = rs6value;}
                    else if(RS.equals(rs7label)){statuscode = rs7value;}
                    Log.i("RoomStatus",RS);
                    Log.i("RoomStatus Value", statuscode);

                    String mode =        "maid_status";

                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("room_no", Room));
                    nameValuePairs.add(new BasicNameValuePair("status_code", statuscode));
                    nameValuePairs.add(new BasicNameValuePair("mode", mode));
                    nameValuePairs.add(new BasicNameValuePair("maid_id", maid));

                    // add MariasSQL or POSTGRE server
                    nameValuePairs.add(new BasicNameValuePair("pgsql", "1"));

                    // room_task is added only while the global flag is set. That flag also
                    // triggers the fragment switch after a successful post.
                    if (g.getCyvaRiaFragmentAfterPosting()) {
                        nameValuePairs.add(new BasicNameValuePair("room_task","roomstatus"));
                    }

                    try {

                        // Create a new HttpClient and Post Header
                        HttpClient httpClient = new DefaultHttpClient();

                        // The post uses the current ipaddress field rather than the snapshot.
                        HttpPost httpPost = new HttpPost(ipaddress + "/posting.php");

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = httpClient.execute(httpPost);

                        HttpEntity entity = response.getEntity();

                        // The trimmed body must be exactly "Success". Anything else shows the
                        // failure message and leaves the form filled in.
                        String result = EntityUtils.toString(entity).trim();
                        Log.i("Response", result);
                        if (!result.equals("Success")) {
                            Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return;
                        }

                        Snackbar.make(view, postedMsg, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();


                        // After success, the form is reset: both fields cleared, Submit off, no
                        // status checked.
                        etRoom.setText("");
                        et.setText("");

                        bSubmit.setEnabled(false);
                        // clearCheck fires the checked-change listener, which repeats the lookup
                        // for the now-empty room.
                        radioGroupId.clearCheck();

                        // Clearing the flag and the active room keeps later posts from adding
                        // room_task and stops later screens from prefilling this room. Then this
                        // fragment is replaced with CyvaRia in containerView.
                        if (g.getCyvaRiaFragmentAfterPosting()) {
                            g.setCyvaRiaFragmentAfterPosting(false);
                            g.setActiveRoomNo("");
                            Fragment nextFragment =  new CyvaRia();
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.containerView, nextFragment, null);
                            fragmentTransaction.commit();
                        }

                    } catch (ClientProtocolException e) {
                        Log.e("ClientProtocol", "Log_tag");
                        e.printStackTrace();
                        String s= "Error Posting!! "+e;
                        Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    } catch (IOException e) {
                        Log.e("Log_tag", "IOException");
                        e.printStackTrace();
                        Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                }

            }
            catch(Exception e)
            {

            }

            }

        })  ;

        }

    /**
     * Asks CheckRoom.php about a room number. Returns true only when the body is exactly "Found".
     * Any other body, a non-success status or an exception gives false.
     */
    boolean CheckRoom(String RoomNumber){

        Log.i("Room2", RoomNumber);

        //httpclient
        HttpClient Client = new DefaultHttpClient();
        String SetServerString = "";

        String URL = ipaddress + "/CheckRoom.php?RoomNumber=" + RoomNumber;
        Log.i("URL", URL);
        // Create Request to server and get response
        try {

            HttpGet httpget = new HttpGet(URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            SetServerString = Client.execute(httpget, responseHandler);

            Log.i("Response", SetServerString);

            if("Found".equals(SetServerString)) {
                return true;
            }else{
                return false;
            }

        } catch (Exception ex) {
            Log.e("Failed", ex.toString());
            return false;
        }

    }

    /**
     * Looks up the guest for the room in txtEdit. It updates the disabled guest field and Submit
     * the same way the focus listener does, but without the leading space.
     */
    public void setRoomNumber() {
        String Room = txtEdit.getText().toString();
        Log.i("Lost Focus", Room);

        //httpclient
        HttpClient Client = new DefaultHttpClient();
        String SetServerString = "";

        String URL = ipaddress + "/CheckGuestName.php?RoomNumber=" + Room;
        Log.i("URL", URL);

        // Create Request to server and get response
        try {

            HttpGet httpget = new HttpGet(URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            SetServerString = Client.execute(httpget, responseHandler);

            Log.i("Response", SetServerString);

            EditText et = (EditText) view.findViewById(R.id.editText1);
            // An empty response marks the room invalid and disables Submit.
            if (SetServerString.equals("")) {
                et.setText(errorRoomNumber);

                et.setEnabled(false);
                if (radioGroupId.getCheckedRadioButtonId() == -1 || (et.getText().toString()).equals(errorRoomNumber)) {
                    bSubmit.setEnabled(false);
                }
            } else {
                et.setText("" + SetServerString);
                // Enables Submit only if a status is also checked.
                if (radioGroupId.getCheckedRadioButtonId() != -1 && !(et.getText().toString()).equals(errorRoomNumber)) {
                    bSubmit.setEnabled(true);
                }
                et.setEnabled(false);
            }

        } catch (Exception ex) {
            Log.e("Failed", ex.toString());
        }
    }

    /**
     * Loads option settings from the server, but only when a user id is known. On a network
     * failure, the defaults in the fields stay in effect.
     */
    public void initRoomStatusCodes() {

        if (maid!= null) {

            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(ipaddress + "/getRoomStatusSetting.php");

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                String resultString = EntityUtils.toString(entity);
                System.out.println(resultString);

                // The raw response goes straight to parseJsonSetting, which updates rsdisplay and
                // the label and value fields.
                parseJsonSetting(resultString);


            } catch (ClientProtocolException e) {
                Log.e("ClientProtocol", "Log_tag");
                e.printStackTrace();


            } catch (IOException e) {
                Log.e("Log_tag", "IOException");
                e.printStackTrace();
            }

        }
    }


    /**
     * Expects an object with "rsclass" (an array of visibility strings indexed by right),
     * "rslabels_" plus the language code, and "rsvalues" (arrays of objects keyed "1" to "7").
     * Each part is applied only if it is present.
     */
    public void parseJsonSetting(String json) {
        try {
            //getting the main array from json
            JSONObject jsonRootObject = new JSONObject(json);

            //Check class
            JSONArray rss = jsonRootObject.optJSONArray("rsclass");
            if(rss!=null){
                // split("(?!^)") breaks the chosen string into single characters, so "1101110"
                // becomes seven flags. right must parse as a decimal integer. If the index is past
                // the array end, optString gives "", which yields a single empty flag.
                rsdisplay =(rss.optString(Integer.parseInt(right)).toString()).split("(?!^)");
            }

            // get Labels
            rss = jsonRootObject.optJSONArray("rslabels_" + currentLanguage);
            if(rss!=null) {
                // Every element overwrites all seven labels, so the last object in the array wins.
                // A missing key yields "" rather than keeping the default.
                for (int i = 0; i < rss.length(); i++) {
                    JSONObject rsObject = rss.getJSONObject(i);

                    rs1label = rsObject.optString("1").toString();
                    rs2label = rsObject.optString("2").toString();
                    rs3label = rsObject.optString("3").toString();
                    rs4label = rsObject.optString("4").toString();
                    rs5label = rsObject.optString("5").toString();
                    rs6label = rsObject.optString("6").toString();
                    rs7label = rsObject.optString("7").toString();

                }
            }

            //Get RS Values
            rss = jsonRootObject.optJSONArray("rsvalues");
            if(rss!=null) {
                // Values follow the same rule: the last object wins, and missing keys become "".
                for (int i = 0; i < rss.length(); i++) {
                    JSONObject rsObject = rss.getJSONObject(i);

                    rs1value = rsObject.optString("1").toString();
                    rs2value = rsObject.optString("2").toString();
                    rs3value = rsObject.optString("3").toString();
                    rs4value = rsObject.optString("4").toString();
                    rs5value = rsObject.optString("5").toString();
                    rs6value = rsObject.optString("6").toString();
                    rs7value = rsObject.optString("7").toString();

                }
            }

        } catch (JSONException e) {
            // A malformed body is only printed. Any fields already assigned before the failure
            // keep their new values.
            e.printStackTrace();
        }
    }
}
