/*
 * Main screen of the app, covering login, the navigation drawer and the fragment in containerView.
 * onCreate subscribes to two push topics and shows a login dialog unless the Globals singleton
 * already records a login. The dialog first asks the server about the app version, then posts the
 * credentials through RegisterUser, which reports back through the dismiss and disapproved fields.
 * On an accepted login, setupUI asks the server for the user's rights, turns them into drawer
 * entries through parseJson, and places a CaldeZo or MaidStatus fragment. Lifecycle callbacks
 * report an Online or Offline pager status, and a local broadcast receiver swaps in a new CaldeZo
 * fragment when a push arrives.
 */
package hk.com.peltalia.iconnectv1;

import CaldeZo.CaldeZo;

import RoomStatus.MaidStatus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Drawer widgets. recyclerView shows navTitlesChanged paired with the icons in navIcons
     * through RecyclerViewAdapter, and drawerToggle ties the toolbar to drawerLayout.
     */
    String[] navTitles; TypedArray navIcons; RecyclerView recyclerView;
    DrawerLayout drawerLayout; RecyclerView.Adapter recyclerViewAdapter;
    ActionBarDrawerToggle drawerToggle; Toolbar toolbar;

    /**
     * User id sent as maid_id in every server post. getGlobalsVariable copies it from Globals, and
     * RegisterUser sets it again when the server accepts a login.
     */
    String maid;
    /**
     * Base URL of the app server, copied from Globals by getGlobalsVariable. Paths such as
     * "/getMaidRight.php" are appended to it directly.
     */
    String ipaddress;
    /**
     * Texts in the chosen language. The language spinner listener in dialogLogin fills them, and
     * the login button handler reads them when it shows errors and version prompts.
     */
    String loginErrorMsg, approvalErrorMsg, submit, latestVerMsg, skipBtnTxt;
    String[] navTitlesChanged;
    /**
     * True between onPause and the next onResume or onStart. The push receiver reads it to decide
     * whether to remove the current fragments first.
     */
    private boolean isOnPause = false;
    /**
     * Outputs of RegisterUser. The submit handler resets both to false before each attempt and
     * reads them right after the call returns.
     */
    boolean dismiss= false, disapproved = false;
    /**
     * un and lanIndex are loaded by restorePrefs to prefill the login dialog. lanIndex also
     * follows the spinner and is saved again on an accepted login.
     */
    String un; int lanIndex; int deletehistoryday; boolean setlag;
    /**
     * Created by registerBcReceiver, registered in onStart and unregistered in onDestroy.
     */
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards registerGCMReceiver, so the registration receiver is added to LocalBroadcastManager
     * at most once per activity instance.
     */
    private boolean isReceiverRegistered;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: the login dialog is queued first, Globals gets this
        // activity, the receiver object is built, and then toolbar, drawer and toggle are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MultiDex.install(this);
        FirebaseMessaging.getInstance().subscribeToTopic("_ENGBW");
        FirebaseMessaging.getInstance().subscribeToTopic("_All");
        final Globals g = Globals.getInstance();

        //for login and language------------------------------
        if(g.getLogin() != "Y"){ //allow for activity restart
            g.setLanguage("en");//default language
            dialogLogin();
        }
        // Stores the activity and the application context in the Globals singleton. onResume
        // stores them again each time the activity comes back.
        g.setActivity(this);
        g.setContext(getApplicationContext());
        // Only builds the receiver object. It must exist before onStart, which runs after
        // onCreate, registers it.
        registerBcReceiver();

        //Setup
        setupToolbar();
        // Tab index 0 is recorded as the last push notification type. It is passed to
        // CaldeZo.newInstance once a login exists.
        setupUI(0);
        // Must follow setupUI and setupToolbar, because the toggle needs the drawerLayout and
        // toolbar fields those calls assign.
        setupDrawerToggle();

        // permitAll switches off StrictMode's thread checks for this thread. That lets the
        // blocking HTTP calls in this class, such as systemControl below, run on the main thread.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // ipaddress was filled during setupUI, where menuControl calls getGlobalsVariable. The
        // settings response feeds parseJsonSystemControl.
        systemControl(ipaddress+"/setting.php");

    }

    public void setupUI(int tabIndex){
        // Rebuilds the drawer from the server's rights each time it is called, then replaces
        // whatever fragments are shown. The submit handler calls it again after a successful
        // login.
        try {
            //RecyclerView
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            //Drawer layout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawerMainActivity);
            // Icon array resource. RecyclerViewAdapter receives it together with the titles.
            navIcons = getResources().obtainTypedArray(R.array.navDrawerIcons);
            //Adding menu item to the view
            menuControl();
            // items was filled by parseJson during menuControl. Copying into an array of exactly
            // items.size() elements gives the adapter a fixed title list; for example, rights with
            // only Job Dispatch yield three titles: Job Dispatch, Setting, Exit.
            navTitlesChanged = new String[items.size()];
            navTitlesChanged = items.toArray(navTitlesChanged);

            recyclerViewAdapter = new RecyclerViewAdapter(navTitlesChanged, navIcons,MainActivity.this);


            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
            // Clearing after the copy keeps the next setupUI call from appending onto the previous
            // menu. The adapter keeps the array made above.
            items.clear();

            //Display the fragment based on the push notification
            Globals g = Globals.getInstance();
            g.setLastPushNotificationType(tabIndex);

            // Each current fragment is removed in its own committed transaction before the new one
            // is placed, so no earlier screen stays under it.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Before login nothing is placed, so the container stays empty behind the login
            // dialog.
            if(g.getLogin() == "Y") {
                // The configured server address picks the fragment: one exact address gets
                // MaidStatus, and any other gets CaldeZo opened at tabIndex.
                if(g.getAppServerIp().equals("http://203.0.113.10:1834/")) {
                    Fragment roomStatusFragment = new MaidStatus();
                    fragmentTransaction.replace(R.id.containerView, roomStatusFragment);
                }else{
                    fragmentTransaction.replace(R.id.containerView, CaldeZo.newInstance(tabIndex), null);
                }
                fragmentTransaction.commit();
            }

        }
        catch (Exception e){
            // Any failure in the steps above is only logged, so the drawer or container may be
            // left as far as the code got.
            Log.e("Log_tag", "Exception in setupUI(int tabIndex)");
            e.printStackTrace();

        }
    }


    //--------------------------(START) METHOD FOR FRAGMENT MANAGEMENT------------------------------------------
    public void getGlobalsVariable() {
        // Refreshes the user id and server URL from Globals. menuControl calls it before each
        // rights request.
        final Globals g = Globals.getInstance();
        maid = g.getUserId();
        ipaddress=g.getAppServerIp();
    }

    //shows the job dispatch fragment, reusing it from the back stack if it is there
    private void replaceFragment() {

        // Existing fragments are removed first, as in setupUI.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        Fragment jdFragment = new CaldeZo();
        // The class name serves as the back stack entry name. The same string is used for popping
        // and for adding.
        String backStateName =  jdFragment.getClass().getName();

        FragmentManager manager = getSupportFragmentManager();
        // With flags 0, popBackStackImmediate pops down to the named entry and keeps it. It
        // returns false when no entry has that name.
        boolean fragmentPopped = manager.popBackStackImmediate (backStateName, 0);

        if (!fragmentPopped){ //fragment not in back stack, create it.
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.replace(R.id.containerView, jdFragment, null);
            // Adding under the same name lets the next call find this entry with
            // popBackStackImmediate instead of creating another.
            fragmentTransaction.addToBackStack(backStateName);
            fragmentTransaction.commit();
        }

    }
    //----------------(END) METHOD FOR FRAGMENT MANAGEMENT------------------------------------------

    //--------------------------(START) METHOD FOR MENU RECYCLER VIEW------------------------------------------
    ArrayList<String> items = new ArrayList<>();
    /**
     * Posts maid_id to getMaidRight.php on the calling thread and hands the body to parseJson,
     * which appends to items. With no user id, no request is made and items stays empty, so the
     * drawer shows no entries.
     */
    public void menuControl() {

        getGlobalsVariable();

        if(maid != null){
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("maid_id", maid));

            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(ipaddress+"/getMaidRight.php");
                // Form-encodes the single maid_id pair as the POST body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                String result= EntityUtils.toString(entity);
                System.out.println(result);

                parseJson(result);
            }
            catch (ClientProtocolException e) {
                // Network or protocol failures are logged only, and items keeps whatever it held,
                // which setupUI has just cleared.
                Log.e("ClientProtocol", "Log_tag");
                e.printStackTrace();
            }
            catch (IOException e) {
                Log.e("Log_tag", "IOException");
                e.printStackTrace();
            }
        }

    }

    //builds the menu items in the recyclerview from the user's rights
    public void parseJson(String jsonString) {
        // Expects an object whose "data" array holds right codes as strings. A malformed body
        // throws JSONException, which is caught below, and no items are added.
        try {
            JSONObject jobj = new JSONObject(jsonString);
            // optJSONArray gives null when "data" is missing or not an array. In that case the
            // loop is skipped and the menu stays empty.
            JSONArray jArray = jobj.optJSONArray("data");

            if (jArray != null) {

                for (int i = 0; i < jArray.length(); i++) {
                    // Every element of data is handled the same way, so entries, including Setting
                    // and Exit, are appended once per element.
                    JSONObject json_data = jArray.getJSONObject(i);
                    Globals g = Globals.getInstance();

                    // optString returns "" for a missing key, so every equals test below fails and
                    // that entry is left out. The maid, minibar and linen codes are also stored in
                    // Globals as posting rights.
                    String maid = json_data.optString("maid").toString();
                    g.setRoomStatusPostingRight(maid);
                    String minibar = json_data.optString("minibar").toString();
                    g.setMinibarPostingRight(minibar);
                    String jobDispatch = json_data.optString("job_dispatch").toString();
                    String qrCode = json_data.optString("qr_code").toString();
                    String photo = json_data.optString("photo").toString();
                    String am = json_data.optString("adhoc_message").toString();
                    String create_job = json_data.optString("create_job").toString();
                    String lostandfound = json_data.optString("lostandfound").toString();
                    String cyvaria = json_data.optString("cyvaria").toString();
                    String linenrecord = json_data.optString("linenrecord").toString();
                    g.setLinenRight(linenrecord);
                    String adddmlog = json_data.optString("adddmlog").toString();
                    json_data.optString("viewdmlog").toString();

                    // The order of these tests sets the menu order. Code 2 for cyvaria and
                    // linenrecord, and codes 3 or 4 for maid and minibar, put those entries near
                    // the top, while code 1 puts them further down. For example, maid "3", minibar
                    // "1" and job_dispatch "1" give Room Status, Job Dispatch, MiniBar, Setting,
                    // Exit.
                    if (cyvaria.equals("2")) {

                        items.add("Room Allocation");
                    }
                    // Room Status appears here for codes 4 and 3, and at the later test for codes
                    // 2, 1 and 5. A code of any other value adds no Room Status.
                    if (maid.equals("4")||maid.equals("3")) {
                        items.add("Room Status");
                    }

                    // Codes 3 and 4 add MiniBar or SeldeLia near the top, while codes 1 and 2 add
                    // the same titles further down.
                    if (minibar.equals("3")) {
                        items.add("MiniBar");
                    }


                    if (minibar.equals("4")) {
                        items.add("SeldeLia");
                    }

                    if (linenrecord.equals("2")) {
                        items.add("Linen Records");
                    }

                    if (jobDispatch.equals("1")) {
                        items.add("Job Dispatch");
                    }
                    if (am.equals("1")) {
                        items.add("Adhoc Message");
                    }

                    if (maid.equals("2")||maid.equals("1")||maid.equals("5")) {
                        items.add("Room Status");
                    }

                    if (minibar.equals("1")) {
                        items.add("MiniBar");
                    }
                    if (minibar.equals("2")) {
                        items.add("SeldeLia");
                    }
                    if (qrCode.equals("1")) {
                        items.add("QR Duty In/Out");
                    }
                    if (photo.equals("1")) {

                        items.add("Upload Photo/Video");
                    }
                    if (create_job.equals("1")) {

                        items.add("Create Job");
                    }
                    if (lostandfound.equals("1")) {

                        items.add("Lost and found");
                    }
                    if (cyvaria.equals("1")) {

                        items.add("Room Allocation");
                    }
                    if (linenrecord.equals("1")) {

                        items.add("Linen Records");
                    }

                    if (adddmlog.equals("1")) {

                        items.add("Add DM Log");
                    }

                    // Setting and Exit always close each element's entries.
                    items.add("Setting");
                    items.add("Exit");

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //----------------(END) METHOD FOR MENU RECYCLER VIEW------------------------------------------

    void setupToolbar(){
        // The toolbar becomes the action bar. It must be set before setupDrawerToggle reads the
        // toolbar field.
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    void setupDrawerToggle(){
       //This widget links Toolbar with Drawer's State
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        // Sets the toolbar's drawer indicator to match whether the drawer is currently open.
        drawerToggle.syncState();

    }

    /**
     * Leaving out the call to super means the back key never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        //back navigation is disabled
    }

    //METHOD FOR PAUSE /RESUME---------------------------------
    //to prevent the fragment flicker each time the broadcast message is received and the user is in
    //other menuItem fragments, we'll need these 2 methods so that the broadcast receiver(mBroadcastReceiver)
    //will not work when the application is in pause mode (i.e. App GCM push message)


    @Override
    public void onResume() {
        // Clears isOnPause so the next push also removes the current fragments, and reports the
        // user Online to the server on the main thread.
        super.onResume();
        final Globals g = Globals.getInstance();
        // Globals gets this activity and context again on every resume.
        g.setActivity(this);
        g.setContext(getApplicationContext());

        isOnPause = false;
        updatePagerStatus("Online");
    }

    @Override
    public void onPause() {
        // Sets isOnPause before posting Offline. The post runs synchronously with maid and
        // ipaddress as they stand.
        super.onPause();
        isOnPause = true;
        updatePagerStatus("Offline");
    }

    public void  registerBcReceiver() {
        // Each push broadcast puts a new CaldeZo in containerView.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //on each push broadcast, show a new job dispatch fragment in place of the current ones

                if(!isOnPause) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }

                Fragment jdFragment = new CaldeZo();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.containerView,  jdFragment, null);
                // The broadcast can arrive after the state has been saved while paused. There a
                // plain commit would throw IllegalStateException, so loss of state is allowed
                // instead.
                fragmentTransaction.commitAllowingStateLoss();

            }
        };

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The filter matches local broadcasts whose action is the package name.
        isOnPause = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("hk.com.peltalia.iconnectv1");
        //registered once: a start after a stop does not add it again
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    private void registerGCMReceiver() {
        // The receiver only reads the SENT_TOKEN_TO_SERVER flag from default shared preferences
        // when registration finishes. It is called once after an accepted login.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            }
        };
        if (!isReceiverRegistered) {

            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }

        // The registration service starts only when checkPlayServices reports Play services as
        // available.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows Google's
        // error dialog; any other error finishes this activity. Both failure paths return false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public void dialogLogin(){
        // Loads the saved username and language index before the views are built, so the dialog
        // opens prefilled.
        restorePrefs();
        AlertDialog.Builder base = new AlertDialog.Builder(this);
        final View alert_view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
        base.setView(alert_view);
        // Not cancelable, so the only way out is a login that sets dismiss.
        base.setCancelable(false);
        final List<String> listLanguage = new ArrayList<String>();
        listLanguage.add("English");
        listLanguage.add("繁體中文");
        listLanguage.add("简体中文");
        Spinner spinner1 = (Spinner)  alert_view.findViewById(R.id.spinnerLanguage);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listLanguage);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(dataAdapter);
        // Selects the saved language. The spinner reports that selection to the listener below,
        // which sets the matching texts.
        spinner1.setSelection(lanIndex);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                final  Globals g = Globals.getInstance();
                TextView tvTitle = (TextView) alert_view.findViewById(R.id.title);
                EditText etUsernamel = (EditText) alert_view.findViewById(R.id.usernamel);
                EditText etPasswordl = (EditText) alert_view.findViewById(R.id.passwordl);

                // The branch is chosen by the label text. Each branch sets the Globals language
                // code ("hk", "en" or "cn"), the title and hints, and the messages the submit
                // handler shows.
                String language = listLanguage.get(position).toString();
                lanIndex = position;

                if(language.equals("繁體中文")) {

                    g.setLanguage("hk");
                    g.setNetworkErrMsg("網絡連線問題 – 請重試。");
                    tvTitle.setText("登入");
                    etUsernamel.setHint("用戶名稱");
                    etPasswordl.setHint("密碼");
                    submit = "送出";
                    loginErrorMsg="登入錯誤";
                    approvalErrorMsg="裝置驗證錯誤";
                    latestVerMsg = "請安裝最新版本。";
                    skipBtnTxt = "略過";
                }

                if(language.equals("English")){
                    g.setLanguage("en");
                    tvTitle.setText("LOGIN");
                    etUsernamel.setHint("Username");
                    etPasswordl.setHint("Password");
                    submit = "SUBMIT";
                    loginErrorMsg = "Login Failed";
                    approvalErrorMsg = "Device Authentication Failed";
                    latestVerMsg = "Please install the latest version.";
                    skipBtnTxt = "Skip";
                }

                if(language.equals("简体中文")){
                    g.setLanguage("cn");
                    g.setNetworkErrMsg("网络连线问题 – 请重试。");
                    tvTitle.setText("登入");
                    etUsernamel.setHint("用户名称");
                    etPasswordl.setHint("密码");
                    submit = "送出";
                    loginErrorMsg = "登入错误";
                    approvalErrorMsg = "装置验证错误";
                    latestVerMsg = "请安装最新版本。";
                    skipBtnTxt = "略过";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });


        // Prefills the username saved by the last accepted login.
        final EditText seditText = (EditText) alert_view.findViewById(R.id.usernamel);
        seditText.setText(un);


        // The builder needs a listener to create the button, but it does nothing here. The real
        // handler is attached after show below.
        base.setPositiveButton("SUBMIT 送出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = base.create();
        dialog.show();
        // Overriding the button's listener after show replaces AlertDialog's automatic dismiss, so
        // the dialog stays open on failure and closes only through the dialog.dismiss call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) alert_view.findViewById(R.id.usernamel);
                EditText editText2 = (EditText) alert_view.findViewById(R.id.passwordl);
                TextView ver = (TextView) alert_view.findViewById(R.id.ver);
                String u = editText.getText().toString();
                String p = editText2.getText().toString();
                String deviceid = "";
                // Reset before each attempt, so a previous failure does not carry over.
                dismiss = false;
                disapproved = false;
                final  Globals g = Globals.getInstance();
                Boolean bypassVersionCheck = g.getBypassVersionCheck();
                int pushNotificationService = g.getPushNotificationService();
                // checkAppversion returns 1 for Accept, 2 for Mandatory, 3 for any other reply and
                // 0 when the request fails. A bypass set by Skip lets the next submit go straight
                // to login.
                int versioncheck =  checkAppversion(ver.getText().toString());
                if(versioncheck == 1 || bypassVersionCheck){
                    try {
                        if (pushNotificationService == 1) {
                            deviceid = FirebaseInstanceId.getInstance().getToken();
                        } else {
                            deviceid = FirebaseInstanceId.getInstance().getToken();
                        }
                    } catch (Exception e) {
                    }
                    // Blocks until the server answers. The flags it sets are read right after.
                    RegisterUser(u, p,deviceid);
                    // Success path: register for push tokens, close the dialog, mark Globals as
                    // logged in, rebuild the drawer and fragment (setupUI now places one), and
                    // upload the debug log in the background.
                    if(dismiss) {
                        registerGCMReceiver();
                        dialog.dismiss();
                        g.setLogin("Y");

                        setupUI(0);
                        new PostDebugLog().execute();

                    }else{
                        TextView tvError = (TextView) alert_view.findViewById(R.id.errorMessage);
                        // Chooses between the approval and login error texts in the current
                        // language.
                        if(disapproved) {
                            tvError.setText(approvalErrorMsg);
                        }else{
                            tvError.setText(loginErrorMsg);
                        }

                    }

                }else if(versioncheck == 2){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(latestVerMsg);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens ipaddress plus "/app" in an external viewer. The login dialog
                            // stays open for a later attempt.
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ipaddress+"/app"));
                            startActivity(intent);
                        }
                    });
                    AlertDialog dialog1 = builder.create();
                    dialog1.show();
                }else if(versioncheck == 3){
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(latestVerMsg);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ipaddress+"/app"));
                                startActivity(intent);
                            }
                        });

                        // Skip only sets the bypass flag in Globals. The user must press SUBMIT
                        // again to log in.
                        builder.setNegativeButton(skipBtnTxt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Globals.getInstance().setBypassVersionCheck(true);
                            }
                        });

                    AlertDialog dialog1 = builder.create();
                    dialog1.show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // Code 0 means the version request failed, so the network error text stored in
                    // Globals is shown.
                    builder.setMessage(g.getNetworkErrMsg());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing but close the dialog

                        }
                    });

                    AlertDialog dialog1 = builder.create();
                    dialog1.show();
                }

            }
        });

    }
    public void RegisterUser(final String username, final  String password, final String deviceId) {

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("userpass", password));
            nameValuePairs.add(new BasicNameValuePair("regId", deviceId));
            nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));

            Globals g = Globals.getInstance();
            // The user id goes into Globals before the server answers, whatever the reply.
            g.setUserId(username);
            String ipAddress = g.getAppServerIp();

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(ipAddress+"/login.php");
            Log.i("URL", ipAddress+"/login.php");
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler throws HttpResponseException for a status of 300 or above. The
            // catch below then logs it and dismiss stays false.
            String response = httpClient.execute(httpPost, responseHandler);
            Log.i("response", response.toString());

            // The first two characters of the body are skipped before comparing with "Accept". For
            // example, an 8-character body whose characters from index 2 read Accept matches. A
            // body shorter than two characters throws, which is caught and logged.
            if ("Accept".equals(response.substring(2))) {
                maid = username;
                updatePagerStatus("Online");
                // Saves the username and language index in the "username" preferences file that
                // restorePrefs reads.
                SharedPreferences sharedPreferencesLogin = getSharedPreferences("username", MODE_PRIVATE);
                sharedPreferencesLogin.edit().putString("username", username).apply();
                sharedPreferencesLogin.edit().putInt("language", lanIndex).apply();
                dismiss = true;
            }

            // This test compares the whole body with no characters skipped.
            if("Not approved".equals(response)) {
                disapproved = true;
            }


        } catch (Exception ex) {
            Log.e("Failed login", ex.toString());
        }

    }

    public int checkAppversion(final String ver){
        // Stays 0 when the request throws, which the submit handler treats as a network error.
        int rs = 0;
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // Sends the version text shown in the dialog's ver view.
            nameValuePairs.add(new BasicNameValuePair("version", ver));

            Globals g = Globals.getInstance();
            String ipAddress = g.getAppServerIp();

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(ipAddress+"/checkversion.php");
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            final String response = httpClient.execute(httpPost, responseHandler);


            if ("Accept".equals(response)) {
                rs= 1;
            }else if ("Mandatory".equals(response)) {
                rs= 2;
            }else{
                rs= 3;
            }


        } catch (Exception ex) {
            Log.e("Failed login", ex.toString());
        }

        return rs;
    }


    public void restorePrefs(){
        // Defaults are an empty username, language index 0 (the first spinner entry, English) and
        // 7 days of history. The day count is passed on to Globals.
        SharedPreferences prfs = getSharedPreferences("username",MODE_PRIVATE);
        un = prfs.getString("username","");
        lanIndex = prfs.getInt("language",0);
        deletehistoryday = prfs.getInt("deletehistoryday",7);
        final  Globals g = Globals.getInstance();
        g.setDeletehistoryday(deletehistoryday);

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unregisters the receiver that onStart registered, then copies the database and reports
        // Offline.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        copyFile();
        updatePagerStatus("Offline");
    }

    public void copyFile() {
        // Copies the Ccs3.db file to a second path, both built under Environment.getDataDirectory.
        // The copy happens only when that directory is writable and the source file exists.
        try {
            File sd = Environment.getDataDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "/data/hk.com.peltalia.iconnectv1/databases/Ccs3.db";
                String backupDBPath = "/storage/emulated/legacy/ccs_name.db";

                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    // try-with-resources closes both channels even if the transfer throws.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        // transferFrom copies src.size() bytes from position 0, which is the whole
                        // file as sized when the copy starts.
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {

            // Failures are logged and also recorded through
            // Globals.throwExceptionAndWriteToLocalDB with this file and method name.
            Log.w("Settings Backup", e);

            Globals g = Globals.getInstance();
            g.throwExceptionAndWriteToLocalDB("MainActivity.java", "copyFile()", "Error on copy the local DB file", e);


        }
    }

    public void updatePagerStatus(String status){
        // HTTPPOST to report the pager status of the maid id
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("maid_id", maid));
        nameValuePairs.add(new BasicNameValuePair("maid_status", status));
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(ipaddress + "/setPagerStatus.php");
            // Encodes the maid_id and maid_status pair as UTF-8 form data.
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httpPost.setEntity(form);
            HttpResponse response = httpClient.execute(httpPost);
            Log.i("Status", response.toString());
            HttpEntity entity = response.getEntity();
            // The response stream is opened and closed without reading the body. Only the status
            // line and stream are logged.
            InputStream is = entity.getContent();
            Log.i("InputStream", is.toString());
            is.close();

        } catch (ClientProtocolException e) {
            // Failures are logged only. The caller is not told whether the status reached the
            // server.
            Log.e("ClientProtocol", "Log_tag");
        } catch (IOException e) {
            Log.e("Log_tag", "IOException");
        }
    }

    private void systemControl(final String urlString) {

        StringBuilder sb = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            sb = new StringBuilder();
            is=con.getInputStream();

            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String json;
            while((json = bufferedReader.readLine())!= null)
            {
                sb.append(json + "\n");
            }
            bufferedReader.close();
            inputStreamReader.close();
            is.close();
        } catch (Exception e) {
            System.out.println(e);
        }

        // Parsing happens outside the try, so it runs even after a read error, on whatever text
        // was collected.
        parseJsonSystemControl(sb.toString().trim());
    }

    public void parseJsonSystemControl(String jsonString) {
        // Each element of "data" writes dutyControl and multiProperty into Globals, so later
        // elements overwrite earlier ones. A missing key stores "".
        try {
            JSONObject jobj = new JSONObject(jsonString);
            JSONArray jArray = jobj.optJSONArray("data");

            if (jArray != null) {

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);

                    String dc = json_data.optString("dutyControl").toString();
                    String mp = json_data.optString("multiProperty").toString();

                    //global Variable
                    Globals g = Globals.getInstance();
                    g.setDutyControl(dc);
                    g.setMultiProperty(mp);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Background task started after an accepted login. It sends every row of the local Debug table
     * to the server as a single JSON array.
     */
    class PostDebugLog extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        private final String dbName = "Ccs3";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Runs off the main thread. Any exception, such as a missing Debug table, is caught at
            // the end and logged.
            try {
                JSONArray jsonArray = new JSONArray();

                final String dbName = "Ccs3";
                final String tableDebug = "Debug";

                SQLiteDatabase mobileDB = openOrCreateDatabase(dbName,
                        Context.MODE_PRIVATE, null);
                // Rows come out in messageID order, so the JSON array keeps that order.
                Cursor cursor = mobileDB.rawQuery(
                        "select messageID, user, received, errMessage from " + tableDebug
                                + " order by messageID", null);
                // A POST is made only when the query returns at least one row. An empty table only
                // closes the cursor and database.
                if (cursor.moveToFirst()) {
                    do {


                        String messageID =    cursor.getString(cursor.getColumnIndex("messageID"));
                        String user = cursor.getString(cursor.getColumnIndex("user"));
                        String received = cursor.getString(cursor.getColumnIndex("received"));
                        String errMessage = cursor.getString(cursor.getColumnIndex("errMessage"));



                        // Each row becomes one object with the same four keys as its columns. For
                        // example, two rows give an array of two such objects.
                        final JSONObject obj = new JSONObject();
                        obj.put("messageID", messageID);
                        obj.put("user", user);
                        obj.put("received", received);
                        obj.put("errMessage", errMessage);

                        jsonArray.put(obj);
                    } while (cursor.moveToNext());



                    String debugLog = jsonArray.toString();

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // The whole array is sent as one debugLog form field, encoded as UTF-8.
                    nameValuePairs.add(new BasicNameValuePair("debugLog",
                            debugLog));

                    try {

                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(ipaddress
                                + "/posting_debugLog.php");
                        UrlEncodedFormEntity form = new UrlEncodedFormEntity(
                                nameValuePairs, "UTF-8");
                        httpPost.setEntity(form);

                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity entity = response.getEntity();
                        System.out.println(response);
                        InputStream is = entity.getContent();
                        Log.i("InputStream", is.toString());
                        is.close();

                    } catch (IOException e) {
                        Log.e("Log_tag", "IOException");
                        e.printStackTrace();
                    }
                }


                // Close the cursor and database connection
                cursor.close();
                mobileDB.close();
            } catch (Exception e) {
                Log.e("Failed adhoc", e.toString());
            }
            // No result is used: onPostExecute ignores its argument.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

        }

    }

}
