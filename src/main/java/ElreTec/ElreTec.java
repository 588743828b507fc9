/*
 * Fragment screen for raising an ad-hoc room job. It loads departments, and on Search the job
 * entries, from the app server over blocking HTTP. It shows them in a filterable list, lets the
 * user check one job, and on Next hands that job plus the room to Globals before switching to
 * SendJobToServer. mOriginalValues holds the full search result and listJobInfos the shown copies
 * backing the adapter. The spinner and the search text both rebuild listJobInfos from
 * mOriginalValues, and each copy carries the stored checked flag.
 */
package ElreTec;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

public class ElreTec extends Fragment{
    /**
     * The empty public constructor lets the fragment manager re-create this fragment by
     * reflection.
     */
    public ElreTec(){ }

    private ArrayAdapter<String> dataAdapter2;
    private Spinner spinner2;
    View view;
    EditText etRoom, etSearch;
    ListView allJobInfoListView;
    AllJobInforAdapter allJobInfoAdapter;
    /**
     * Spinner entries; addItemsOnSpinner2 puts the "All Department" placeholder first, and the
     * spinner listener treats index 0 as "show everything".
     */
    List<String> listIDepartment = new ArrayList<String>();
    ArrayList<AllJobInfo> listJobInfos = new ArrayList<>();
    /**
     * Full result of the last search; filtering only reads it, and row clicks write checked flags
     * back into it so a check survives refiltering.
     */
    ArrayList<AllJobInfo> mOriginalValues = new ArrayList<AllJobInfo>();
    /**
     * Copies of the job chosen for Next; the Next handler proceeds only when this holds exactly
     * one entry.
     */
    ArrayList<AllJobInfo> selectedJob = new ArrayList<AllJobInfo>();
    /**
     * Number of checked jobs; a row can only be checked while this is 0, so clicks keep it at 0 or
     * 1.
     */
    int selectedJobCount = 0;
    boolean bySearch;
    String currentLanguage, errorMsg1, errorMsg2, errorMsg3, ipaddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.adhoc_job, container, false);

        //set spinner
        spinner2 = (Spinner) view.findViewById(R.id.spinnerDepartment);

        //get global variable
        getGlobalsVariable();

        //set language
        TextView displayRoom = (TextView) view.findViewById(R.id.displayRoom);
        TextView displayDepartment = (TextView) view.findViewById(R.id.displayDepartment);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        Button btSearch = (Button) view.findViewById(R.id.btSearch);
        Button btNext = (Button) view.findViewById(R.id.button);
        // getGlobalsVariable must already have run, because currentLanguage decides these texts
        // and the three error messages; for a value other than the three codes, the layout's own
        // texts stay.
        if (currentLanguage == "hk") {
            displayRoom.setText("房間 :");
            displayDepartment.setText("部門");
            etSearch.setHint("搜索");
            btNext.setText("下一步");
            errorMsg1 = "只能選擇一個工作請按 \"下一步\".";
            errorMsg2 = "請輸入房間號碼.";
            errorMsg3 = "請選擇工作.";
            btSearch.setText("搜索");
        }
        if (currentLanguage == "en") {
            displayRoom.setText("Room :");
            displayDepartment.setText("Department :");
            etSearch.setHint("Search");
            btNext.setText("Next");
            errorMsg1 = "Please click \"Next\" for another job.";
            errorMsg2 = "Please input room number.";
            errorMsg3 = "No message selected.";
            btSearch.setText("Search");
        }
        if (currentLanguage == "cn") {
            displayRoom.setText("房间 :");
            displayDepartment.setText("部门");
            etSearch.setHint("搜索");
            btNext.setText("下一步");
            errorMsg1 = "只能选择一个工作请按 \"下一步\".";
            errorMsg2 = "请输入房间号码.";
            errorMsg3 = "请选择工作.";
            btSearch.setText("搜索");
        }

        //set spinner items
        addItemsOnSpinner2();
        // addItemsOnSpinner2 fills listIDepartment before the spinner adapter is built from it;
        // locationSelect then opens the room/common-area dialog over this screen.
        locationSelect();

        //set spinner adapter
        dataAdapter2 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, listIDepartment);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter2);
        // Starts on the "All Department" placeholder at index 0.
        spinner2.setSelection(0, false);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //when selection change, user search string will reset
                etSearch.setText("");

                // Resetting the search text can make the text watcher refill listJobInfos, so the
                // list is cleared here before the department result is built.
                listJobInfos.clear();
                // Index 0 copies every stored job; any other index keeps only jobs whose
                // description equals the department name, ignoring case. For example, picking
                // "Engineering" keeps a job with description "ENGINEERING".
                if(i == 0){
                    for (AllJobInfo myPoint : mOriginalValues) {
                        listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), myPoint.getChecked()));
                    }
                }else{
                    final String constraint = listIDepartment.get(i).toString().toString().toLowerCase();
                    for (AllJobInfo myPoint : mOriginalValues) {
                        if(myPoint.getDescription().toLowerCase().equals(constraint)){
                            listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), myPoint.getChecked()));
                        }
                    }
                }
                // Uses allJobInfoAdapter, which onCreateView assigns after registering this
                // listener.
                allJobInfoAdapter.notifyDataSetChanged();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Find ListViews
        allJobInfoListView = (ListView) view.findViewById(R.id.listView);
        // Create the adapter to convert the array to views
        allJobInfoAdapter = new AllJobInforAdapter(getActivity(), R.layout.alljobinfo, listJobInfos);
        // Attach the adapter to a ListView
        allJobInfoListView.setAdapter(allJobInfoAdapter);

        allJobInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // listJobInfos is the adapter's backing list, so changing an item's flag and calling
            // notifyDataSetChanged redraws the row's check image.
            public void onItemClick(AdapterView<?> parent, View view,int position, long id)
            {
                // Tapping a checked row unchecks the shown copy and every stored job whose code
                // compares equal, and empties selectedJob so Next has nothing to send.
                if (listJobInfos.get(position).getChecked() == true) {
                    selectedJobCount -= 1;
                    listJobInfos.get(position).setChecked(false);
                    for(int a =0 ; a <mOriginalValues.size();a++){
                        if(listJobInfos .get(position).getJobCode() ==mOriginalValues.get(a).getJobCode() ){
                            mOriginalValues.get(a).setChecked(false);
                            selectedJob.clear();
                        }
                    }
                    allJobInfoAdapter.notifyDataSetChanged();

                } else if (selectedJobCount == 0) {
                    selectedJobCount += 1;
                    listJobInfos.get(position).setChecked(true);
                    for(int a =0 ; a <mOriginalValues.size();a++){
                        if(listJobInfos .get(position).getJobCode() ==mOriginalValues.get(a).getJobCode() ){
                            mOriginalValues.get(a).setChecked(true);
                            selectedJob.add(new AllJobInfo( mOriginalValues.get(a).getId(),  mOriginalValues.get(a).getJobGroup(),  mOriginalValues.get(a).getJobDetail(),  mOriginalValues.get(a).getJobCode(),  mOriginalValues.get(a).getDescription(), mOriginalValues.get(a).getChecked()));
                        }
                    }
                    allJobInfoAdapter.notifyDataSetChanged();

                } else {
                    // With one job already checked, tapping another unchecked row lands here and
                    // only shows errorMsg1, anchored to the tapped row.
                    Snackbar.make(view, errorMsg1, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        etSearch = (EditText) view.findViewById(R.id.etSearch);
        etSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                bySearch = true;
            }
        });

        // Every keystroke reruns getFilter over the full stored list, so deleting characters
        // widens the result again.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /***** search function  ****/
                getFilter(s);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });


        if(etSearch != null){
            //hide keyboard when done is pressed
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is consumed; returning false for other actions leaves
                    // them to the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        etRoom = (EditText) view.findViewById(R.id.etRoom);
        if(etRoom != null){
            //hide keyboard when done is pressed
            etRoom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(etRoom.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        //click Next
        Button btNext1 = (Button) view.findViewById(R.id.button);

        // A missing Next button ends with AssertionError instead of leaving the screen without a
        // way forward.
        if (btNext1 != null) {
            btNext1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText etRoom = (EditText) view.findViewById(R.id.etRoom);

                    // The room is checked before the job. An empty room shows errorMsg2 even with
                    // a job chosen; room "1203" with one checked job proceeds; a filled room with
                    // no job shows errorMsg3.
                    if(etRoom.getText().toString().equals("")){
                        Snackbar.make(view.findViewById(R.id.etRoom), errorMsg2, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }else if(selectedJob.size() == 1){
                        // Publishes the selected job, the room text and location mode "Room"
                        // through the Globals singleton before this screen is replaced.
                        Globals g = Globals.getInstance();
                        g.setJobArray(selectedJob);
                        g.setJobRoom(etRoom.getText().toString());
                        g.setLocationMode("Room");
                        etSearch.setText("");
                        etRoom.setText("");
                        selectedJobCount = 0;
                        // The shown list is rebuilt from mOriginalValues with every flag false and
                        // the counter reset, so no row shows as checked after Next.
                        listJobInfos.clear();

                        for (AllJobInfo myPoint : mOriginalValues) {
                            listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), false));
                        }

                        Fragment nextFragment = new SendJobToServer();
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Replaces whatever occupies containerView with the send screen; no
                        // back-stack entry is added here.
                        fragmentTransaction.replace(R.id.containerView, nextFragment, null);
                        fragmentTransaction.commit();
                    }else{
                        Snackbar.make(view.findViewById(R.id.etRoom), errorMsg3, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            });
        } else throw new AssertionError();

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //when click search, reset all listview item
                listJobInfos.clear();
                mOriginalValues.clear();
                selectedJobCount = 0;
                selectedJob.clear();
                // Search drops all earlier results and any selection first. getJobInfo then blocks
                // until the server answer is parsed into both lists, and only after that does
                // notifyDataSetChanged redraw.
                String tempWord = etSearch.getText().toString();

                getJobInfo(tempWord);
                allJobInfoAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    //filter job list by job detail
    public void getFilter(CharSequence c) {

        // Rebuilds the shown list from copies of stored jobs whose detail text contains the typed
        // text, ignoring case; the department spinner is not consulted. For example, "bulb" keeps
        // "Change Bulb", and an empty string keeps every job.
        listJobInfos.clear();
        final String constraint = c.toString().toLowerCase();

        for (AllJobInfo myPoint : mOriginalValues) {
            if (myPoint.getJobDetail().toLowerCase().contains(constraint)) {
                listJobInfos.add(new AllJobInfo(myPoint.getId(), myPoint.getJobGroup(), myPoint.getJobDetail(), myPoint.getJobCode(), myPoint.getDescription(), myPoint.getChecked()));
            }
        }
        allJobInfoAdapter.notifyDataSetChanged();

    }

    /**
     * Builds the search URL from ipaddress and the encoded words, then fetches and parses it
     * synchronously through getJSON with type 2.
     */
    public void getJobInfo(String tempWords){

        //get Job Info from server
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permitting everything in StrictMode lets the blocking request in getJSON run on the
        // calling UI thread without a NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(policy);
        String words = tempWords;
        try {
            if (words != null) {
                // UTF-8 form encoding turns "air con" into "air+con". A null value is skipped here
                // and ends up in the URL as the text "null".
                words = URLEncoder.encode(words, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = ipaddress + "/getJobInfoWithSearch.php?words="+words;

        getJSON(url, 2);

    }

    public void addItemsOnSpinner2(){

        // Added before the server call, so the departments parsed by parseJsonDepartment follow
        // the placeholder in response order.
        listIDepartment.add("All Department");

        //get Department from server
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress + "/getJobDepartment.php";
        getJSON(url, 1);

    }

    /**
     * Fetches the URL with a default GET and joins the body lines with "\n". It then routes the
     * trimmed text by type: 1 goes to parseJsonDepartment and 2 to parseJsonJobInfo. Any other
     * type is fetched but not parsed.
     */
    private void getJSON(String url2, int type){
        StringBuilder sb = null;
        HttpURLConnection con = null;

        try {

            URL url = new URL(url2);
            con = (HttpURLConnection) url.openConnection();
            sb = new StringBuilder();
            InputStream is = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String json;

            while((json = bufferedReader.readLine())!= null){
                sb.append(json + "\n");
            }

            bufferedReader.close();
            inputStreamReader.close();
            is.close();

        }catch(Exception e){
            // A failed request or read is logged through Globals instead of being rethrown to the
            // caller.
            Globals.getInstance().throwExceptionAndWriteToLocalDB("ElreTec.java", "getJSON()", "Error on getting JSON", e);
        }finally{
            // The connection is released whether or not the read succeeded.
            if(con != null){
                con.disconnect();
            }
        }

        if(type == 1) {
            parseJsonDepartment(sb.toString().trim());
        }

        if(type == 2) {
            parseJsonJobInfo(sb.toString().trim());
        }

    }

    //reset listview when page is resumed
    @Override
    public void onResume() {
        // Each resume, including the return from the next screen, empties the job lists and the
        // selection; the list stays empty until Search is pressed again.
        super.onResume();
        listJobInfos.clear();
        mOriginalValues.clear();
        selectedJobCount = 0;
        selectedJob.clear();
        allJobInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Expects an object with an "AllJobInfo" array. For example,
     * {"AllJobInfo":[{"ID":"7","JobDetail":"Fix tap"}]} adds one unchecked row. A missing array
     * adds nothing, and missing fields become empty strings through optString.
     */
    public void parseJsonJobInfo(String s){
        JSONObject jsonObject = null;
        String id,sJobGroup,sJobDetail,sJobCode,description;

        try {
            jsonObject = new JSONObject(s);
            JSONArray allJobInfo = jsonObject.optJSONArray("AllJobInfo");

            if(allJobInfo != null){

                for(int i=0;i<allJobInfo.length();i++){

                    // An element that is not an object throws JSONException; entries already added
                    // stay, and the rest of the array is skipped.
                    JSONObject jJobInfo    = allJobInfo.getJSONObject(i);
                    id          = jJobInfo.optString("ID").toString();
                    sJobGroup      = jJobInfo.optString("sJobGroup").toString();
                    sJobDetail         = jJobInfo.optString("JobDetail").toString();
                    sJobCode         = jJobInfo.optString("sJobCode").toString();
                    description         = jJobInfo.optString("description").toString();
                    // Two separate objects go into the two lists, so changing the shown copy's
                    // flag does not by itself alter the stored entry.
                    listJobInfos.add(new AllJobInfo(id,sJobGroup,sJobDetail,sJobCode,description,false));
                    mOriginalValues.add(new AllJobInfo( id,sJobGroup,sJobDetail,sJobCode,description,false));
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Reads the "department" array and appends each entry's "Description" after the placeholder. A
     * missing array leaves only the placeholder, and malformed JSON is printed and ignored.
     */
    public void parseJsonDepartment(String s){
        JSONObject jsonObject = null;
        String department;

        try {
            jsonObject = new JSONObject(s);
            JSONArray jsonDepartment = jsonObject.optJSONArray("department");

            if(jsonDepartment != null){

                for(int i=0;i<jsonDepartment.length();i++){

                    JSONObject jDeaprtment    = jsonDepartment.getJSONObject(i);
                    // The spinner filter compares these names, ignoring case, with each job's
                    // description field, so both must carry the same text for a department to show
                    // any jobs.
                    department          = jDeaprtment.optString("Description").toString();
                    listIDepartment.add(department);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable choice dialog. Room only dismisses it, leaving the user on this screen,
     * as back or an outside tap also does. Common Area replaces this screen with CommonArea.
     */
    public void locationSelect(){
        //create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // set card view
        View alert_view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglocation, null);
        builder.setView(alert_view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        Button btRoom = (Button) alert_view.findViewById(R.id.buttonRoom);
        Button btComArea = (Button) alert_view.findViewById(R.id.buttonComArea);
        TextView tvtitle = (TextView) alert_view.findViewById(R.id.textView);

        // Texts follow the same language codes as onCreateView; for any other value, the dialog
        // layout's own texts remain.
        if (currentLanguage == "hk") {
            btRoom.setText("房間");
            btComArea.setText("公眾地方");
            tvtitle.setText("請選擇");
        }
        if (currentLanguage == "en") {
            btRoom.setText("GUEST ROOM");
            btComArea.setText("COMMON AREA");
            tvtitle.setText("Please select");
        }
        if (currentLanguage == "cn") {
            btRoom.setText("房间");
            btComArea.setText("公众地方");
            tvtitle.setText("请选择");
        }

        //show the dialog

        dialog.show();

        //button click

        btRoom.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                dialog.dismiss();

            }

        });

        btComArea.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Swaps this whole screen for the common-area flow in the same container, then
                // closes the dialog.
                Fragment nextFragment = new CommonArea();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.containerView, nextFragment, null);

                fragmentTransaction.commit();

                dialog.dismiss();

            }

        });

    }

    /**
     * Clears the job-dispatch-page flag in Globals. It also caches the server base address, used
     * as the prefix of every request URL, and the language code that decides all screen texts.
     */
    public void getGlobalsVariable(){

        //global
        Globals g = Globals.getInstance();
        g.setOnJobDispatchPage(false);

        //ipaddress
        ipaddress = g.getAppServerIp();

        //language
        currentLanguage = g.getLanguage();

    }
}
