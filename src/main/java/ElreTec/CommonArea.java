/*
 * Lets the user pick a common-area location by property, floor and location, and exactly one job
 * from a server-supplied list, then stores that choice in the Globals singleton and swaps in
 * SendJobToServer. onCreateView reads the server address and language, then downloads common-area
 * records, floors, properties and departments over blocking HTTP calls through getJSON, which
 * passes each response to a parser chosen by a numeric type. The property and floor spinners
 * rebuild the location list from comAreaInfo, and the location spinner looks up the matching
 * location id. Fetched jobs are kept in mOriginalValues, while listJobInfos holds the filtered
 * copies shown in the list view, and checked flags are mirrored between them by job code. The
 * Search button fetches jobs again, and onResume clears all job state.
 */
package ElreTec;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapters wrap these same list objects, and the code only clears and refills those lists,
 * never replacing them. Edits to a list appear on screen only after notifyDataSetChanged on its
 * adapter.
 */
public class CommonArea extends Fragment{
    View view;
    private Spinner spinner1, spinner2, spinner3, spinner4;
    private ArrayAdapter<String> dataAdapter1, dataAdapter2, dataAdapter3, dataAdapter4;
    /**
     * Property names from parseJsonProperty, in server order, backing the property spinner.
     */
    List<String> listIProperty = new ArrayList<String>();
    /**
     * Index 0 is always "All Department", added before the fetch, and department descriptions
     * follow. The department listener reads position 0 as "no filter".
     */
    List<String> listIDepartment = new ArrayList<String>();
    List<String> listIFloor = new ArrayList<String>();
    /**
     * Locations for the current property and floor pair. A prompt entry sits at index 0, and
     * listeners of the property and floor spinners rebuild the list.
     */
    List<String> listILocation = new ArrayList<String>();
    /**
     * Rows shown in the list view. These are separate AllJobInfo copies built from
     * mOriginalValues, so a filter can drop rows without losing jobs.
     */
    ArrayList<AllJobInfo> listJobInfos = new ArrayList<AllJobInfo>();
    /**
     * Every job from the last fetch, with the checked flag that survives filtering. Filters and
     * resets copy from here.
     */
    ArrayList<AllJobInfo> mOriginalValues = new ArrayList<AllJobInfo>();
    /**
     * Holds at most one job. An entry is added only when selectedJobCount is 0, and the whole list
     * is cleared when that job is unchecked, on Search and on resume.
     */
    ArrayList<AllJobInfo> selectedJob = new ArrayList<AllJobInfo>();
    /**
     * Every common-area record from getComAreaInfo. Records are only ever appended, and the three
     * spinner listeners search this list linearly.
     */
    ArrayList<AllLocationInfo> comAreaInfo = new ArrayList<AllLocationInfo>();
    /**
     * Set by the spinner listeners. currentLocationId keeps its last value when a location choice
     * matches no record.
     */
    String ipaddress, currentProperty, currentLocation, currentFloor, currentLocationId;
    /**
     * Raised only when it is 0 and a row gets checked, lowered when a checked row is tapped, and
     * set back to 0 by Search, Next and onResume.
     */
    int selectedJobCount = 0;
    Button btNext;
    EditText etSearch, etRoom;
    boolean bySearch;
    ListView allJobInfoListView;
    AllJobInforAdapter allJobInfoAdapter;
    String currentLanguage;
    /**
     * These messages appear in Snackbars and are assigned only inside the language branches of
     * onCreateView.
     */
    String errorMsg1;
    String errorMsg2;
    String errorMsg3;
    String errorMsg4;

    public CommonArea() {
        // Required empty public constructor
    }

    /**
     * Order matters here. getGlobalsVariable must run before any fetch because every URL starts
     * with ipaddress. The fetches are synchronous, so the lists are already filled when the
     * adapters are built. The listeners of spinner1 and spinner3 use dataAdapter4, which is
     * assigned further down, so they depend on selection callbacks arriving after that assignment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.commonarea, container, false);

        // Get Ip address and language from Globals variable
        getGlobalsVariable();

        TextView displayProperty = (TextView)view.findViewById(R.id.displayProperty);
        TextView displayFloor = (TextView)view.findViewById(R.id.displayFloor);
        TextView displayLocation = (TextView)view.findViewById(R.id.displayLocation);
        TextView displayDepartment = (TextView)view.findViewById(R.id.displayDepartment);
        Button btSearch = (Button)view.findViewById(R.id.btSearch);
        etSearch = (EditText)view.findViewById(R.id.etSearch);
        btNext = (Button)view.findViewById(R.id.button);

        // Get Current Language to change the string
        if(currentLanguage == "hk"){
            displayProperty.setText("地區 :");
            displayFloor.setText("樓層 :");
            displayLocation.setText("地點 :");
            displayDepartment.setText("部門 :");
            etSearch.setHint("搜索");
            btNext.setText("下一步");
            // errorMsg1 shows when a second job is tapped, errorMsg3 when Next is pressed without
            // exactly one selected job, and errorMsg4 when no location is chosen.
            errorMsg1 = "只能選擇一個工作請按 \"下一步\".";
            errorMsg2 = "請輸入房間號碼.";
            errorMsg3 = "請選擇工作.";
            errorMsg4 = "請選擇工作地點";

            btSearch.setText("搜索");

        }
        if(currentLanguage == "en"){
            displayProperty.setText("Property :");
            displayFloor.setText("Floor :");
            displayLocation.setText("Location :");
            displayDepartment.setText("Department :");
            etSearch.setHint("Search");
            btNext.setText("Next");
            errorMsg1 = "Please click \"Next\" for another job.";
            errorMsg2 = "Please input room number.";
            errorMsg3 = "No message selected.";
            errorMsg4 = "Please select location.";

            btSearch.setText("Search");

        }
        if(currentLanguage == "cn"){
            displayProperty.setText("地区 :");
            displayFloor.setText("楼层 :");
            displayLocation.setText("地点 :");
            displayDepartment.setText("部门 :");
            etSearch.setHint("搜索");
            btNext.setText("下一步");
            errorMsg1 = "只能选择一个工作请按 \"下一步\".";
            errorMsg2 = "请输入房间号码.";
            errorMsg3 = "请选择工作.";
            errorMsg4 = "请选择工作地点";

            btSearch.setText("搜索");

        }

        // spinner1 holds properties, spinner2 departments, spinner3 floors and spinner4 locations,
        // and each has its own adapter number.
        spinner1 = (Spinner) view.findViewById(R.id.spinnerProperty);
        spinner2 = (Spinner) view.findViewById(R.id.spinnerDepartment);
        spinner3 = (Spinner) view.findViewById(R.id.spinnerFloor);
        spinner4 = (Spinner) view.findViewById(R.id.spinnerLocation);

        // get all common area locations info from server
        getComAreaInfo();

        // get all floor from server
        getFloorInfo();

        //Add Property Spinner Items
        addItemsOnSpinner1();

        //Add Department Spinner Items
        addItemsOnSpinner2();

        //Create an ArrayAdapter1
        dataAdapter1 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,listIProperty);
        // listIProperty is already filled at this point, because addItemsOnSpinner1 blocks until
        // parseJsonProperty has run.
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(dataAdapter1);

        //spinner1 action listener
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // A location belongs to one property and floor pair, so changing the property
                // rebuilds the location list from scratch. The prompt goes back at index 0, so
                // position 0 never names a real location.
                currentProperty = listIProperty.get(position).toString();

                // clear the list Location
                if(listILocation.size() != 0){
                    listILocation.clear();
                }
                listILocation.add("----Please select location----");

                // store
                for(int c=0 ; c< comAreaInfo.size() ; c++){
                    // A location is listed only when both its property and its floor match the
                    // current choices. If no floor has been chosen yet, currentFloor is null,
                    // equals returns false, and the list holds only the prompt.
                    if(comAreaInfo.get(c).getProperty().equals(currentProperty) && comAreaInfo.get(c).getFloor().equals(currentFloor)){
                        listILocation.add(comAreaInfo.get(c).getLocation());
                    }
                }

                // Moves spinner4 back to the prompt, so an index from the old, possibly longer,
                // location list is not carried into the new one.
                spinner4.setSelection(0);
                dataAdapter4.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Create an ArrayAdapter3
        dataAdapter3 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,listIFloor);
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(dataAdapter3);

        //spinner3 action listener
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // Mirrors the property listener. Both branches below leave exactly one prompt at
                // index 0 before the matching locations are appended.
                currentFloor = listIFloor.get(position).toString();
                // clear the list Location
                if(listILocation.size() != 0){
                    listILocation.clear();
                    listILocation.add("----Please select location----");
                }
                else{
                    listILocation.add("----Please select location----");
                }

                // store
                for(int c=0 ; c< comAreaInfo.size() ; c++){
                    // Both choices must match a record. Until a property is chosen,
                    // currentProperty is null, equals returns false, and only the prompt remains.
                    if(comAreaInfo.get(c).getProperty().equals(currentProperty) && comAreaInfo.get(c).getFloor().equals(currentFloor)){
                        listILocation.add(comAreaInfo.get(c).getLocation());
                    }
                }
                // Resets the location choice to the prompt for the same reason as in the property
                // listener.
                spinner4.setSelection(0);
                dataAdapter4.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Create an ArrayAdapter4
        dataAdapter4 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,listILocation);
        dataAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(dataAdapter4);

        //spinner4 action listener
        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // The loop scans every record, and the last one matching property, floor and
                // location supplies the id. If none matches, as with the prompt entry,
                // currentLocationId is left unchanged.
                currentLocation = listILocation.get(position).toString();
                // get the locationID of the selected location
                for(int c=0 ; c< comAreaInfo.size() ; c++){
                    if(comAreaInfo.get(c).getProperty().equals(currentProperty) && comAreaInfo.get(c).getFloor().equals(currentFloor) && comAreaInfo.get(c).getLocation().equals(currentLocation)  ){
                        currentLocationId = comAreaInfo.get(c).getLocationId();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Create an ArrayAdapter2
        dataAdapter2 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,listIDepartment);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter2);
        // Selects "All Department" before the listener below is attached, so this call does not
        // filter the job list.
        spinner2.setSelection(0, false);
        //spinner click listener
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // Clearing the search text fires the TextWatcher, which runs getFilter and refills
                // listJobInfos with every job. The next line discards that result, so only the
                // department choice decides which rows appear.
                etSearch.setText("");
                listJobInfos.clear();

                // Position 0 is "All Department", so every job is copied with its current checked
                // flag.
                if(position == 0){
                    // set the default list
                    for(AllJobInfo myPoint : mOriginalValues){
                        // New objects are made so that toggling a shown row does not touch
                        // mOriginalValues directly. The click listener copies the flag across by
                        // job code.
                        listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), myPoint.getChecked()));
                    }
                }
                else{
                    // Department names are compared with job descriptions in full, ignoring case.
                    // For example, "Housekeeping" matches a description of "HOUSEKEEPING" but not
                    // "Housekeeping Dept".
                    String constraint = listIDepartment.get(position).toString().toString().toLowerCase();
                    for(AllJobInfo myPoint : mOriginalValues){
                        if(myPoint.getDescription().toLowerCase().equals(constraint)){
                            listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), myPoint.getChecked()));
                        }
                    }
                }
                allJobInfoAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // job list view
        allJobInfoListView = (ListView) view.findViewById(R.id.listView);

        //Create adapter for job list view
        allJobInfoAdapter = new AllJobInforAdapter(getActivity(), R.layout.alljobinfo, listJobInfos);
        // The adapter keeps a reference to listJobInfos, which every filter refills in place.
        allJobInfoListView.setAdapter(allJobInfoAdapter);
        allJobInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Tapping a checked row unchecks it, both in the shown copy and in the master
                // record with the same job code, lowers the count and empties selectedJob.
                if(listJobInfos.get(position).getChecked() == true){
                    selectedJobCount--;
                    listJobInfos.get(position).setChecked(false);
                    for(int a = 0 ; a < mOriginalValues.size() ; a++ ){
                        if(listJobInfos.get(position).getJobCode() == mOriginalValues.get(a).getJobCode()){
                            mOriginalValues.get(a).setChecked(false);
                            selectedJob.clear();
                        }
                    }
                    allJobInfoAdapter.notifyDataSetChanged();
                }
                else{
                    // A job can be checked only when none is selected. The master record, now
                    // checked, is copied into selectedJob. Example: tap A and the count is 1 with
                    // selectedJob holding A; tap B and only errorMsg1 appears; tap A again and the
                    // count is 0 with selectedJob empty.
                    if(selectedJobCount == 0){
                        selectedJobCount++;
                        listJobInfos.get(position).setChecked(true);
                        for(int a = 0 ; a < mOriginalValues.size() ; a++ ){
                            if(listJobInfos.get(position).getJobCode() == mOriginalValues.get(a).getJobCode()){
                                mOriginalValues.get(a).setChecked(true);
                                selectedJob.add(new AllJobInfo(mOriginalValues.get(a).getId(), mOriginalValues.get(a).getJobGroup(), mOriginalValues.get(a).getJobDetail(),
                                        mOriginalValues.get(a).getJobCode(), mOriginalValues.get(a).getDescription(), mOriginalValues.get(a).getChecked()));
                            }
                        }
                        allJobInfoAdapter.notifyDataSetChanged();
                    }
                    else{
                        Snackbar.make(view, errorMsg1, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            }
        });

        // use to input search word
        etSearch = (EditText)view.findViewById(R.id.etSearch);
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bySearch = true;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change filters the jobs already downloaded, with no server call.
                // Pressing Search sends the words to the server instead.
                getFilter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (etSearch != null) {
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done action hides the keyboard and returns true to consume the event.
                    // Other actions return false so default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        // use to input room no.
        etRoom = (EditText)view.findViewById(R.id.etRoom);
        if (etRoom != null) {
            etRoom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Same handling as the search field: Done hides the keyboard for the room
                    // field.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(etRoom.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        // get next button
        btNext = (Button)view.findViewById(R.id.button);

        // set on click listener
        if (btNext == null) {
            // Stops here when the button id is missing from the inflated layout, before a listener
            // is attached to it.
            throw new AssertionError();
        }
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt string is the same literal instance stored in listILocation, so
                // choosing the prompt fails this check and shows errorMsg4.
                if(currentLocation != "----Please select location----"){
                    if(selectedJob.size() == 1){
                        // Passes the choice on through the Globals singleton. The location name
                        // goes in as the job room, along with the location id and the mode string
                        // "CommonArea".
                        Globals g = Globals.getInstance();
                        g.setJobArray(selectedJob);
                        g.setJobRoom(currentLocation);
                        g.setJobLocationId(currentLocationId);
                        g.setLocationMode("CommonArea");
                        // Resets the search text and count, then rebuilds the shown rows as
                        // unchecked copies before this fragment is replaced.
                        etSearch.setText("");
                        selectedJobCount = 0;

                        listJobInfos.clear();
                        for(AllJobInfo myPoint : mOriginalValues){
                            listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(),false));
                        }

                        // Replaces whatever is in containerView. This transaction is not added to
                        // the back stack here.
                        Fragment nextFragment = new SendJobToServer();
                        FragmentTransaction fragmentTransaction =getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.containerView,nextFragment, null);
                        fragmentTransaction.commit();
                    }
                    else{
                        // Snackbar anchored on the search field. It appears when a location is set
                        // but selectedJob does not hold exactly one job.
                        Snackbar.make(view.findViewById(R.id.etSearch), errorMsg3, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                else{
                    Snackbar.make(view.findViewById(R.id.etSearch), errorMsg4, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });

        // search button
        btSearch.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears all job state and selection before fetching. getJobInfo blocks, filling
                // both lists through parseJsonJobInfo, so the notify call afterwards shows the new
                // results. The department spinner keeps its position.
                listJobInfos.clear();
                mOriginalValues.clear();
                selectedJobCount = 0;
                selectedJob.clear();
                String tempWord = etSearch.getText().toString();
                getJobInfo(tempWord);
                allJobInfoAdapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * Keeps jobs whose detail contains the text, ignoring case, and copies each job's checked
     * flag. An empty string matches every job. For example, "leak" matches "Water Leak" and
     * "LEAKING TAP".
     */
    public void getFilter(CharSequence c) {
        listJobInfos.clear();
        String constraint = c.toString().toLowerCase();
        for(AllJobInfo myPoint : mOriginalValues){
            if(myPoint.getJobDetail().toLowerCase().contains(constraint)){
                listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), myPoint.getChecked()));
            }
        }
        allJobInfoAdapter.notifyDataSetChanged();
    }

    // get all floor info in purpose to store into a list , which use for floor spinner
    public void getFloorInfo(){
        // to put android in a lenient mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permitting everything lets the blocking request in getJSON run on the calling thread.
        // Here that is the main thread, where the default policy would raise
        // NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(policy);
        // ipaddress is used as the URL prefix, so it must start with a scheme such as http, or new
        // URL in getJSON fails.
        String url = ipaddress+"/getFloor.php";
        // Type 5 sends the response to parseJsonFloor, which appends to listIFloor.
        getJSON(url, 5);
    }

    // get all locations info in purpose to store into a list , which use for location spinner
    public void getComAreaInfo(){
        // to put android in a lenient mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress+"/getComAreaInfo.php";
        // Type 4 sends the response to parseJsonComAreaInfo, which appends to comAreaInfo.
        getJSON(url, 4);
    }

    // get all job info in purpose to store into a list , which use for joblist listview
    public void getJobInfo(String tempWords){
        // to put android in a lenient mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // encode the search words so they stay a single query parameter
        String words;
        try {
            // Encoding keeps the words in one query parameter. For example, "air con" becomes
            // "air+con" and "&" becomes "%26".
            words = URLEncoder.encode(tempWords, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only keeps the raw words as a
            // fallback.
            words = tempWords;
        }
        String url = ipaddress+"/getJobInfoWithSearch.php?words="+words;
        // Type 2 appends to both listJobInfos and mOriginalValues, so the caller clears them
        // first, as the Search button does.
        getJSON(url, 2);
    }

    public void addItemsOnSpinner2(){
        // Added before the fetch so it stays at index 0, ahead of every server department.
        listIDepartment.add("All Department");

        // to put android in a lenient mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress+"/getJobDepartment.php";
        // Type 3 sends the response to parseJsonDepartment.
        getJSON(url, 3);
    }

    public void addItemsOnSpinner1(){
        // to put android in a lenient mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress+"/getProperty.php";
        // Type 1 sends the response to parseJsonProperty.
        getJSON(url, 1);
    }

    // download the response of the url and pass it to the parser chosen by type
    private void getJSON(String url2, int type){
        // Reads the whole response line by line, joining the lines with "\n", then trims it and
        // hands it to one parser. Types 1 to 5 map to property, job, department, common-area and
        // floor parsing, and any other value parses nothing.
        BufferedReader reader;
        String json;
        StringBuilder sb = null;
        HttpURLConnection con = null;

        try {
            URL url = new URL(url2);
            con = (HttpURLConnection) url.openConnection();
            sb = new StringBuilder();
            // HttpURLConnection throws here for an error status such as 404, so that case ends in
            // the catch below.
            InputStream is = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            reader = new BufferedReader(inputStreamReader);
            while ((json = reader.readLine()) != null) {
                sb.append(json + "\n");
            }
            reader.close();
            inputStreamReader.close();
            is.close();
        }
        catch (Exception e) {
            // Failures are reported to Globals together with this class and method name.
            Globals.getInstance().throwExceptionAndWriteToLocalDB("CommonArea.java", "getJSON()", "Error on getting JSON", e);
        }
        finally {
            // Runs on both success and failure, releasing the connection once it has been opened.
            if(con != null){
                con.disconnect();
            }
        }

        // Each parser appends to its own list, so calling the same type twice duplicates entries.
        if(type == 1){
            parseJsonProperty(sb.toString().trim());
        }
        if(type == 2){
            parseJsonJobInfo(sb.toString().trim());
        }
        if(type == 3){
            parseJsonDepartment(sb.toString().trim());
        }
        if(type == 4){
            parseJsonComAreaInfo(sb.toString().trim());
        }
        if(type == 5){
            parseJsonFloor(sb.toString().trim());
        }
    }

    @Override
    public void onResume() {
        // Runs each time the fragment resumes, including right after onCreateView, so the job list
        // stays empty until Search is pressed. Spinner contents are not touched.
        super.onResume();
        listJobInfos.clear();
        mOriginalValues.clear();
        selectedJobCount = 0;
        selectedJob.clear();
        allJobInfoAdapter.notifyDataSetChanged();
    }


    public void parseJsonFloor(String jsonResult){
        try{
            // The root must be a JSON object. A missing "Floor" array adds nothing, and a
            // non-object root raises a JSONException that is printed, leaving the list unchanged.
            JSONObject jsonRootObject = new JSONObject(jsonResult);
            // *** ==================================== loop through each Object which tag is "Floor"
            JSONArray jsonArray = jsonRootObject.optJSONArray("Floor");
            if(jsonArray != null){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // optString returns an empty string for a missing key, so such an entry
                    // becomes a blank floor. Duplicates are kept.
                    String floor = jsonObject.optString("Floor").toString();      // Get "Floor" tag name then store the value in variable
                    // *** ================================ *** put in List<String>
                    listIFloor.add(floor);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseJsonComAreaInfo(String jsonResult){
        try{
            // Parses the same way as parseJsonFloor. Each array entry becomes one AllLocationInfo,
            // and a missing key gives an empty string.
            JSONObject jsonRootObject = new JSONObject(jsonResult);
            // *** ==================================== loop through each Object which tag is "CommonAreaInfo"
            JSONArray jsonArray = jsonRootObject.optJSONArray("CommonAreaInfo");
            if(jsonArray != null){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.optString("ID").toString();      // Get each tag name then store the value in each variable
                    String locationID = jsonObject.optString("LocationID").toString();
                    String floor = jsonObject.optString("Floor").toString();
                    String location = jsonObject.optString("Location").toString();
                    // The property is read from "sProperty", the same key parseJsonProperty uses,
                    // so these values can equal the property spinner entries that the listeners
                    // compare against.
                    String sProperty = jsonObject.optString("sProperty").toString();
                    // *** ================================ *** put in AllLocationInfo
                    comAreaInfo.add(new AllLocationInfo(id, locationID, floor, location, sProperty));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseJsonJobInfo(String jsonResult){
        try{
            // Each entry becomes two separate unchecked objects, one in the shown list and one in
            // the master list, so later edits to one do not change the other.
            JSONObject jsonRootObject = new JSONObject(jsonResult);
            // *** ==================================== loop through each Object which tag is "AllJobInfo"
            JSONArray jsonArray = jsonRootObject.optJSONArray("AllJobInfo");
            if(jsonArray != null){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // *** ================================ *** put in List<AllJobInfo>
                    String id = jsonObject.optString("ID").toString();      // Get each tag name then store the value in each variable
                    String sJobGroup = jsonObject.optString("sJobGroup").toString();
                    String sJobDetail = jsonObject.optString("JobDetail").toString();
                    String sJobCode = jsonObject.optString("sJobCode").toString();
                    String description = jsonObject.optString("description").toString();
                    // *** ================================ *** put in AllJobInfo
                    listJobInfos.add(new AllJobInfo(id, sJobGroup, sJobDetail, sJobCode, description, false));
                    mOriginalValues.add(new AllJobInfo(id, sJobGroup, sJobDetail, sJobCode, description, false));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseJsonProperty(String jsonResult){
        try {
            // Property names come from the "sProperty" key of each entry in the "property" array
            // and are appended in server order.
            JSONObject jsonRootObject = new JSONObject(jsonResult);
            // *** ==================================== loop through each Object which tag is "property"
            JSONArray jsonArray = jsonRootObject.optJSONArray("property");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String property = jsonObject.optString("sProperty").toString();      // Get "sProperty" tag name then store the value in variable
                    // *** ================================ *** put in List<String>
                    listIProperty.add(property);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void parseJsonDepartment(String jsonResult){
        try {
            // Departments are read from the "Description" key and appended after "All Department".
            // The department listener compares them with job descriptions.
            JSONObject jsonRootObject = new JSONObject(jsonResult);
            // *** ==================================== loop through each Object which tag is "department"
            JSONArray jsonArray = jsonRootObject.optJSONArray("department");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String department = jsonObject.optString("Description").toString();      // Get "Description" tag name then store the value in variable
                    // *** ================================ *** put in List<String>
                    listIDepartment.add(department);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any fetch. It copies the server address and the language code that picks the
     * label branch in onCreateView.
     */
    public void getGlobalsVariable(){
        // Get Ip address from Globals variable
        Globals g = Globals.getInstance();
        ipaddress = g.getAppServerIp();

        // Get Language from Globals variable
        currentLanguage = g.getLanguage();
    }
}
