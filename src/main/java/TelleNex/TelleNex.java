/*
 * Shows a searchable, filterable list of paging targets, lets the user tick any of them and passes
 * the ticked set on to a SendToServer fragment. The server address and language come from the
 * Globals singleton, and targets, properties and departments are fetched synchronously over HTTP
 * and parsed from JSON. orgPagers is the master list with every target and the real checked state,
 * while pagers is the visible subset the adapter draws. pagers is rebuilt from fresh copies
 * whenever the search text or a spinner changes. Because the visible entries are copies, every
 * tick is written back to the matching master entry, and the Next button reads only the master
 * list.
 */
package TelleNex;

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
import android.widget.Toast;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelleNex extends Fragment {

    Boolean bySearch;
    View view;
    String maid;
    private ArrayList<Pager> mOriginalValues; // Original Values

    /**
     * Visible list backing the adapter; its entries are copies built from orgPagers, so changing
     * one leaves the master entry as it was.
     */
    ArrayList<Pager> pagers = new ArrayList<Pager>();
    /**
     * Master list of every single pager and group in fetch order; its checked flags are what the
     * Next button hands on.
     */
    ArrayList<Pager> orgPagers = new ArrayList<Pager>();
    ListView pagersListView;
    PagersAdapter pagersAdapter;
    EditText etSearch;
    String ipaddress;
    String currentLanguage;

    private Spinner spinner1, spinner2;

    /**
     * Spinner entries; index 0 is the All entry added before the fetch, so spinner position i maps
     * straight to index i here.
     */
    List<String> listProperty = new ArrayList<String>();
    List<String> listIDepartment = new ArrayList<String>();

    // for multi laguage
    String errorMsg1;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Globals.getInstance().setOnJobDispatchPage(false);
        view = inflater.inflate(R.layout.adhoc_message, container, false);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        Button btNext = (Button) view.findViewById(R.id.button);
        TextView tvProperty = (TextView) view.findViewById(R.id.displayProperty);
        TextView tvdisplayDepartment = (TextView) view.findViewById(R.id.displayDepartment);

        // Must run before the fetches below, which build their URLs from ipaddress, and before the
        // language branches read currentLanguage.
        getGlobalsVariable();

        //retrieve the language from global variable
        if (currentLanguage == "hk") {
            tvProperty.setText("地區");
            tvdisplayDepartment.setText("部門");
            etSearch.setHint("搜索");
            btNext.setText("下一步");
            errorMsg1 = "請選擇目標";
        }

        // Each branch sets the labels and the message errorMsg1 that is shown when nothing is
        // ticked; any other language code leaves the layout's own texts.
        if (currentLanguage == "en") {
            tvProperty.setText("Property");
            tvdisplayDepartment.setText("Department");
            etSearch.setHint("Search");
            btNext.setText("Next");
            errorMsg1 = "No people/group selected";
        }

        if (currentLanguage == "cn") {
            tvProperty.setText("地區");
            tvdisplayDepartment.setText("部門");
            etSearch.setHint("搜索");
            btNext.setText("下一步");
            errorMsg1 = "请选择目标";
        }
        spinner1 = (Spinner) view.findViewById(R.id.spinnerProperty);
        spinner2 = (Spinner) view.findViewById(R.id.spinnerDepartment);

        // Singles are fetched before groups, so individual pagers come ahead of groups in both
        // lists. onResume clears both lists and fetches again, so this first load does not leave
        // duplicates.
        getAllPager();
        getGroupPager();

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bySearch = true;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                {
                    // Every keystroke rebuilds the visible list from the master list, so the
                    // search ignores any spinner choice made earlier.
                    getFilter(s);
                }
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
                    // Done only hides the keyboard, because filtering has already happened as the
                    // text changed; returning true marks the action as handled.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        pagersListView = (ListView) view.findViewById(R.id.listView);
        // The adapter shares the pagers list itself, so clearing and refilling pagers and then
        // calling notifyDataSetChanged is how every filter redraws the rows.
        pagersAdapter = new PagersAdapter(getContext(), R.layout.pager, pagers);
        pagersListView.setAdapter(pagersAdapter);

        pagersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Toggles the tick on the visible copy, then on the master entry it came from. The
                // match needs id, type and name together because every group carries id 0. For
                // example, groups A and B both have id 0 and type Group and differ only by name.
                if (pagers.get(position).getChecked()) {
                    System.out.println("1" + orgPagers.get(0).getChecked());
                    pagers.get(position).setChecked(false);
                    for (int a = 0; a < orgPagers.size(); a++) {
                        if (pagers.get(position).getPagerId() == orgPagers.get(a).getPagerId() &&
                                pagers.get(position).getPagerType() == orgPagers.get(a).getPagerType() &&
                                pagers.get(position).getPagerName() == orgPagers.get(a).getPagerName()) {
                            orgPagers.get(a).setChecked(false);
                        }
                    }
                    System.out.println("2" + orgPagers.get(0).getChecked());
                    pagersAdapter.notifyDataSetChanged();
                } else {
                    System.out.println("3" + orgPagers.get(0).getChecked());
                    pagers.get(position).setChecked(true);
                    for (int a = 0; a < orgPagers.size(); a++) {
                        if (pagers.get(position).getPagerId() == orgPagers.get(a).getPagerId() &&
                                pagers.get(position).getPagerType() == orgPagers.get(a).getPagerType() &&
                                pagers.get(position).getPagerName() == orgPagers.get(a).getPagerName()) {
                            orgPagers.get(a).setChecked(true);
                        }
                    }
                    System.out.println("4" + orgPagers.get(0).getChecked());
                    pagersAdapter.notifyDataSetChanged();
                }
            }
        });

        // Each call adds the All entry and then appends the fetched names, so both lists are full
        // before the spinner adapters below wrap them.
        addItemsOnSpinner1();
        addItemsOnSpinner2();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listProperty);

// Apply the adapter to the spinner
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(dataAdapter);

        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listIDepartment);

// Apply the adapter to the spinner
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter2);

        // Starts the spinner on the All entry without animation.
        spinner1.setSelection(0, false);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing the search fires the text watcher, which refills pagers with every
                // master entry; pagers is cleared after that, so the selection below decides what
                // is shown.
                etSearch.setText("");
                pagers.clear();
                // Position 0 is All Property, so every master entry is copied with its current
                // checked flag. Otherwise only entries whose property equals the chosen name are
                // kept. For example, choosing position 1 with listProperty [All Property, Tower A]
                // keeps pagers with property Tower A and drops groups, whose property is No.
                if (i == 0) {
                    for (int k = 0; k < orgPagers.size(); k++) {
                        pagers.add(new Pager(orgPagers.get(k).getPagerId(),
                                orgPagers.get(k).getPagerName(),
                                orgPagers.get(k).getPagerProperty(),
                                orgPagers.get(k).getPagerDepartment(),
                                orgPagers.get(k).getPagerType(),
                                orgPagers.get(k).getChecked())
                        );
                    }
                } else {
                    for (int j = 0; j < orgPagers.size(); j++) {
                        if (listProperty.get(i).equals(orgPagers.get(j).getPagerProperty())) {
                            pagers.add(new Pager(orgPagers.get(j).getPagerId(),
                                    orgPagers.get(j).getPagerName(),
                                    orgPagers.get(j).getPagerProperty(),
                                    orgPagers.get(j).getPagerDepartment(),
                                    orgPagers.get(j).getPagerType(),
                                    orgPagers.get(j).getChecked()
                            ));
                        }
                    }
                }
                pagersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(getContext(), "NONO", Toast.LENGTH_LONG).show();
            }
        });


        spinner2.setSelection(0, false);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                etSearch.setText("");
                pagers.clear();
                // Same as the property spinner but matching department. The two spinners do not
                // combine, so choosing a department discards any property filter and the reverse.
                if (i == 0) {
                    for (int k = 0; k < orgPagers.size(); k++) {
                        pagers.add(new Pager(orgPagers.get(k).getPagerId(),
                                orgPagers.get(k).getPagerName(),
                                orgPagers.get(k).getPagerProperty(),
                                orgPagers.get(k).getPagerDepartment(),
                                orgPagers.get(k).getPagerType(),
                                orgPagers.get(k).getChecked())
                        );
                    }
                } else {
                    for (int j = 0; j < orgPagers.size(); j++) {
                        if (listIDepartment.get(i).equals(orgPagers.get(j).getPagerDepartment())) {
                            pagers.add(new Pager(orgPagers.get(j).getPagerId(),
                                    orgPagers.get(j).getPagerName(),
                                    orgPagers.get(j).getPagerProperty(),
                                    orgPagers.get(j).getPagerDepartment(),
                                    orgPagers.get(j).getPagerType(),
                                    orgPagers.get(j).getChecked()
                            ));
                        }
                    }
                }
                pagersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button btNext1 = (Button) view.findViewById(R.id.button);
        // Fails at once if the layout has no button with this id.
        if (btNext1 == null) {
            throw new AssertionError();
        }
        btNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals g = Globals.getInstance();
                boolean onList = false;
                // The master list goes into Globals before the check, so the next fragment sees
                // every target with its checked flag, not only the visible ones.
                g.setArray(orgPagers);
                for (int i = 0; i < orgPagers.size(); i++) {
                    if (orgPagers.get(i).getChecked()) {
                        onList = true;
                        break;
                    }
                }
                // At least one ticked target is needed to move on; otherwise errorMsg1 is shown
                // and the screen stays.
                if (onList) {
                    Fragment nextFragment = new SendToServer();
                    FragmentTransaction fragmentTransaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.containerView, nextFragment, null);
                    fragmentTransaction.commit();
                } else {
                    Snackbar.make(view, errorMsg1, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        return view;
    }

    /**
     * Seeds the property list with its All entry at index 0, then fetches property names from the
     * server and appends them.
     */
    public void addItemsOnSpinner1() {

        listProperty.add("All Property");
        // permitAll lifts the thread policy so the blocking network read in getJSON can run on the
        // thread that called this.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress + "/getProperty.php";
        getJSON(url, 1);
    }

    public void addItemsOnSpinner2() {
        listIDepartment.add("All Department");
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress + "/getDepartment.php";
        getJSON(url, 2);
    }

    /**
     * Reads the body of url line by line, joins the lines with newlines, trims the result and
     * hands it to the parser chosen by type: 1 property, 2 department, 3 single pagers, 4 groups.
     * A failure is reported through Globals, and finally disconnects the connection either way.
     */
    private void getJSON(String url, int type) {
        StringBuilder sb = null;
        HttpURLConnection con = null;
        try {
            URL url1 = new URL(url);
            con = (HttpURLConnection) url1.openConnection();
            sb = new StringBuilder();
            InputStream is = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String json;
            while ((json = br.readLine()) != null) {
                sb.append(json + "\n");
            }
            br.close();
            inputStreamReader.close();
            is.close();
        } catch (Exception e) {
            Globals.getInstance().throwExceptionAndWriteToLocalDB("TelleNex.java", "getJSON()", "Error on getting JSON", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        if (type == 1)
            parseJsonProperty(sb.toString().trim());
        if (type == 2)
            parseJsonDepartment(sb.toString().trim());
        if (type == 3)
            parseJsonAllPager(sb.toString().trim());
        if (type == 4)
            parseJsonGroupPager(sb.toString().trim());

    }

    @Override
    public void onResume() {
        // Clearing the search first lets its watcher run against the old lists. Both lists are
        // then emptied and fetched again, so coming back to this screen drops every tick and shows
        // fresh data.
        super.onResume();
        etSearch.setText("");
        orgPagers.clear();
        pagers.clear();
        getAllPager();
        getGroupPager();
    }

    /**
     * Expects an object whose property array holds objects with sProperty, and appends each name
     * after the All entry. A missing array leaves the list as it was, and a missing sProperty adds
     * an empty string because optString defaults to one.
     */
    public void parseJsonProperty(String json_data) {
        try {
            JSONObject jsonRootObject = new JSONObject(json_data);
            //Get the instance of JSONArray that contains JSONObjects
            JSONArray jsonArray = jsonRootObject.optJSONArray("property");

            if (jsonArray == null)
                return;

            for (int i = 0; i < jsonArray.length(); i++) {
                String property = jsonArray.getJSONObject(i).optString("sProperty").toString();

                listProperty.add(property);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as parseJsonProperty, reading the department array and the sDepartment field into
     * listIDepartment.
     */
    public void parseJsonDepartment(String json_data) {
        try {
            JSONObject jsonRootObject = new JSONObject(json_data);
            //Get the instance of JSONArray that contains JSONObjects
            JSONArray jsonArray = jsonRootObject.optJSONArray("department");

            if (jsonArray == null)
                return;

            for (int i = 0; i < jsonArray.length(); i++) {
                String department = jsonArray.getJSONObject(i).optString("sDepartment").toString();

                listIDepartment.add(department);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the individual pagers into both lists through parseJsonAllPager.
     */
    public void getAllPager() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress + "/getAllPager.php";
        getJSON(url, 3);
    }

    public void getGroupPager() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url = ipaddress + "/getGroupPager.php";
        getJSON(url, 4);
    }

    /**
     * Each group in the pager array becomes an unchecked Group entry with id 0 and with property
     * and department set to No, so a spinner filter keeps it only when the chosen name is exactly
     * No. Separate objects go into pagers and orgPagers, so the two lists never share a checked
     * flag.
     */
    public void parseJsonGroupPager(String json_data) {
        try {
            JSONObject jsonRootObject = new JSONObject(json_data);
            //Get the instance of JSONArray that contains JSONObjects
            JSONArray jsonArray = jsonRootObject.optJSONArray("pager");

            if (jsonArray == null)
                return;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = "0";
                String sPagingName = jsonObject.optString("sGroupName").toString();
                String sProperty = "No";
                String sDepartment = "No";

                pagers.add(new Pager(Integer.parseInt(id), sPagingName, sProperty, sDepartment, "Group", false));
                orgPagers.add(new Pager(Integer.parseInt(id), sPagingName, sProperty, sDepartment, "Group", false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element becomes an unchecked Single entry built from ID, sPagingName, sProperty and
     * sDepartment. ID goes through Integer.parseInt, so a non-numeric or missing ID throws
     * NumberFormatException, which the JSONException handler does not catch.
     */
    public void parseJsonAllPager(String json_data) {
        try {
            JSONObject jsonRootObject = new JSONObject(json_data);
            //Get the instance of JSONArray that contains JSONObjects
            JSONArray jsonArray = jsonRootObject.optJSONArray("pager");

            if (jsonArray == null)
                return;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String id = jsonObject.optString("ID").toString();
                String sPagingName = jsonObject.optString("sPagingName").toString();
                String sProperty = jsonObject.optString("sProperty").toString();
                String sDepartment = jsonObject.optString("sDepartment").toString();
                pagers.add(new Pager(Integer.parseInt(id), sPagingName, sProperty, sDepartment, "Single", false));
                orgPagers.add(new Pager(Integer.parseInt(id), sPagingName, sProperty, sDepartment, "Single", false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the search text case-insensitively as a substring of each master entry's name; an
     * empty string matches every entry. For example, typing ro keeps Room Service and Front Desk.
     * Each match is copied with its current checked flag, and mOriginalValues refers to orgPagers
     * itself.
     */
    public void getFilter(CharSequence c) {
        mOriginalValues = orgPagers;
        pagers.clear();
        ArrayList<Pager> FilteredArrList = new ArrayList<Pager>();
        String constraint = c.toString().toLowerCase();
        for (int i = 0; i < mOriginalValues.size(); i++) {
            String data = mOriginalValues.get(i).getPagerName();
            if (data.toLowerCase().contains(constraint.toString())) {
                pagers.add(new Pager(orgPagers.get(i).getPagerId(),
                        orgPagers.get(i).getPagerName(),
                        orgPagers.get(i).getPagerProperty(),
                        orgPagers.get(i).getPagerDepartment(),
                        orgPagers.get(i).getPagerType(),
                        orgPagers.get(i).getChecked()
                ));
            }
        }
        pagersAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the user id, the server base address and the language code from Globals; every fetch
     * URL is this address plus a PHP path.
     */
    public void getGlobalsVariable() {
        Globals g = Globals.getInstance();
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
    }

}
