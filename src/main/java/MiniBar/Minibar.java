/*
 * Runs the minibar posting screen, in which a room's charges are sent to the app server.
 * onCreateView reads server and language settings from Globals, downloads the item catalog into
 * the spinner and wires the buttons. The user types a room number and presses Done to fetch the
 * guest name, then picks items into the shared items list. Submit checks the room, then posting()
 * builds form fields in nameValuePairs and POSTs them. All HTTP calls block the calling thread,
 * and addItemsOnSpinner1 relaxes StrictMode so they can run on the UI thread. getGlobalsVariable
 * must run first because every URL starts with ipaddress.
 */
package MiniBar;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose catalog lists, selected items and pending form fields stay alive for the whole
 * fragment instance, so view callbacks and the helper methods all read and write the same fields.
 */
public class Minibar extends Fragment {

    /**
     * room is overwritten by setGuestName and checkRoomNumber before each request. errorMsg holds
     * the text shown after a successful post, and errorMsg3 holds the text for an unknown room.
     */
    String ipaddress, maid, room, currentLanguage, topItem, errorMsg, errorMsg3;
    /**
     * Form fields collected by posting(). It is replaced with an empty list after a successful
     * post and after an IOException, so the next submission starts empty.
     */
    List<NameValuePair> nameValuePairs;
    /**
     * Items picked for the current room. The same list object is handed to ItemsAdapter, so every
     * change here is followed by notifyDataSetChanged.
     */
    ArrayList<Item> items;
    TextView guestName,userName;
    ListView itemsListView;
    private Spinner spinner1;
    /**
     * Parallel lists: index i in listItemName has its price in listPrice at index i, and that
     * index is also the spinner position. Index 0 is the placeholder with price "0".
     */
    List<String> listItemName, listPrice;
    String username;
    ItemsAdapter itemsAdapter;
    EditText txtEdit, etText;
    Button sumbitBt;
    View view;
    /**
     * Set only by posting(): true once the server answers with a status below 300, false on an
     * IOException.
     */
    Boolean network;
    String activeRoomNo;

    /**
     * The lists are created once per instance, and later methods only append to them.
     */
    public Minibar() {
        // Required empty public constructor
        nameValuePairs = new ArrayList<NameValuePair>();
        items = new ArrayList<>();
        listItemName = new ArrayList<String>();
        listPrice = new ArrayList<String>();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because updateAmountTotal, setGuestName and parseJson look up child
        // views through it.
        view = inflater.inflate(R.layout.minibar, container, false);
        // Must come first: it loads ipaddress for every request, maid for posting and
        // currentLanguage for the labels below.
        getGlobalsVariable();

        guestName = (TextView)view.findViewById(R.id.guestName);
        itemsListView = (ListView)view.findViewById(R.id.itemListView);
        spinner1 = (Spinner)view.findViewById(R.id.spinner1);
        etText = (EditText)view.findViewById(R.id.etTotal);


            //Set string
            TextView tvDisplayroomNumber = (TextView) view.findViewById(R.id.displayroomNumber);
            TextView tvDisplayGuestName = (TextView) view.findViewById(R.id.displayGuestName);
            TextView tvDisplayItem = (TextView) view.findViewById(R.id.displayItem);
            TextView tvDisplayTotal = (TextView) view.findViewById(R.id.displayTotal);
            Button etNew = (Button) view.findViewById(R.id.newpost);
            Button etClear = (Button) view.findViewById(R.id.clearpost);
            Button etSubmit = (Button)view.findViewById(R.id.sumbitpost);
            TextView etTotal = (TextView) view.findViewById(R.id.etTotal);

            getGlobalsVariable();
            // Only these three language codes set texts. For any other value the layout's own
            // labels stay, and topItem, errorMsg and errorMsg3 keep whatever they held before.
            if (currentLanguage=="hk" ){

                tvDisplayroomNumber.setText("房間 :");
                tvDisplayGuestName.setText("客人名稱 :  ");
                tvDisplayItem.setText("物品 :");
                tvDisplayTotal.setText("合計 :");
                etNew.setText("重新輸入");
                etClear.setText("清除輸入");
                etSubmit.setText("送出");
                topItem = "請選擇物品";
                errorMsg = "發送成功";
                errorMsg3 = "房間號碼錯誤";


            }
            if (currentLanguage=="en" ){
                tvDisplayroomNumber.setText("Room Number :");
                tvDisplayGuestName.setText("Guest Name : ");
                tvDisplayItem.setText("Item :");
                tvDisplayTotal.setText("Total");
                etNew.setText("NEW");
                etClear.setText("CLEAR");
                etSubmit.setText("POST");
                topItem = "--Please select an item--";
                errorMsg = "Posted Sucessfully";
                errorMsg3 = "Wrong room number.";
            }
            if (currentLanguage=="cn") {
                tvDisplayroomNumber.setText("房间 :");
                tvDisplayGuestName.setText("客人名称  :  ");
                tvDisplayItem.setText("物品 :");
                tvDisplayTotal.setText("合计 :");
                etNew.setText("重新输入");
                etClear.setText("清除输入");
                etSubmit.setText("送出");
                topItem = "请选择物品";
                errorMsg = "发送成功";
                errorMsg3 = "房间号码错误";

            }


        // checkPostingMode returns false only when the server answers "PostingByItems". In that
        // case the total is read-only and comes from the picked items. Otherwise it can be typed,
        // and posting() sends it when no items are picked.
        if(checkPostingMode()==true){
            etTotal.setEnabled(true);
        }else{
            etTotal.setEnabled(false);
        }


        // ---ROOM NUMBER TEXTVIEW---
        txtEdit = (EditText) view.findViewById(R.id.roomNumber);

        Globals g = Globals.getInstance();
        // Prefills the room with the active room kept in Globals, which may be empty.
        txtEdit.setText(g.getActiveRoomNo());

        if (txtEdit != null) {
            txtEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Done on the room field looks up the guest name synchronously, hides the
                    // keyboard and enables submit. sumbitBt is assigned further down, but this
                    // listener only fires after onCreateView has returned.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        setGuestName(v);

                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(txtEdit.getWindowToken(), 0);
                        sumbitBt.setEnabled(true);



                        return true;
                    }
                    return false;
                }
            });
        }//end of room number text view

        // topItem must already be set here because it becomes spinner entry 0. The catalog
        // download finishes before the adapter is attached.
        addItemsOnSpinner1();
        // Selecting position 0 before the listener exists means the initial selection is not
        // treated as a pick.
        spinner1.setSelection(0,false);

        // ---DROP DOWN TEXT VIEW---
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder and is ignored. A name already in items is not
                // added again and its quantity is not raised. A new name gets quantity 1 and the
                // price parsed from listPrice. For example, picking "Water" priced "12.5" adds
                // Item("Water", 12.5, 1).
                if (i != 0) {
                    boolean addtoList = true;
                    for (int j=0;j<items.size();j++) {
                        if (items.get(j).getItemName() == listItemName.get(i)) {
                            addtoList = false;
                            itemsAdapter.notifyDataSetChanged();
                        }
                    }
                    if (addtoList) {
                        items.add(new Item(listItemName.get(i), Double.parseDouble(listPrice.get(i)), 1));
                        itemsAdapter.notifyDataSetChanged();
                    }
                    // Resetting to the placeholder means picking the same entry again is a fresh
                    // selection change, so this listener fires again.
                    spinner1.setSelection(0);
                    sumbitBt.setEnabled(true);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(getContext(),"NONO",Toast.LENGTH_LONG).show();
            }
        });

        // Selected items list
        itemsAdapter = new ItemsAdapter(getContext(), R.layout.item, items, this);
        itemsListView.setAdapter(itemsAdapter);
        spinner1.setSelection(0, true);

        // ---NEW---
        Button newBt = (Button) view.findViewById(R.id.newpost);
        // ---CLEAR---
        Button clearBt = (Button) view.findViewById(R.id.clearpost);
        // --SUBMIT--
        sumbitBt = (Button)view.findViewById(R.id.sumbitpost);

        // With no prefilled room, picking and submitting stay disabled until a successful
        // guest-name lookup in setGuestName enables them.
        room = txtEdit.getText().toString();
        if (room.equals("")){
            spinner1.setEnabled(false);
            sumbitBt.setEnabled(false);
        }

        //BUTTON NEW FUNCTION
        if (newBt != null) {
            newBt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // NEW resets the whole form, including room and guest name, and disables
                    // picking until another room is looked up.
                    txtEdit.setText("");
                    items.clear();
                    itemsAdapter.notifyDataSetChanged();
                    updateAmountTotal();
                    guestName.setText("");
                    spinner1.setSelection(0);
                    spinner1.setEnabled(false);
                    sumbitBt.setEnabled(false);
                }
            });
        }

        //BUTTON CLEAR FUNCTION
        if (clearBt != null) {
            clearBt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // CLEAR keeps the room and guest name and only drops the picked items and the
                    // total, so picking stays enabled.
                    items.clear();
                    itemsAdapter.notifyDataSetChanged();
                    updateAmountTotal();
                    spinner1.setSelection(0);
                    sumbitBt.setEnabled(false);
                }
            });
        }


        //BUTTON POSTING FUNCTION
        if (sumbitBt != null) {
            sumbitBt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The room check and the post run one after the other on the UI thread.
                    // network is read only after posting() has set it.
                    Boolean checkroom  = checkRoomNumber();
                    if(checkroom==true){
                        posting();
                        if (network==true){
                            txtEdit.setText("");
                            items.clear();
                            itemsAdapter.notifyDataSetChanged();
                            updateAmountTotal();
                            guestName.setText("");
                            spinner1.setSelection(0);
                            spinner1.setEnabled(false);
                            sumbitBt.setEnabled(false);
                            // A fresh list makes sure the fields just sent are not sent again with
                            // the next room.
                            nameValuePairs = new ArrayList<NameValuePair>();
                            Snackbar.make(view, errorMsg,  Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            Globals g = Globals.getInstance();
                            // When Globals asks for it, the flag and the active room are cleared
                            // and the CyvaRia fragment replaces this one in containerView.
                            if(g.getCyvaRiaFragmentAfterPosting()==true){
                                g.setCyvaRiaFragmentAfterPosting(false);
                                g.setActiveRoomNo("");

                                Fragment newFragment = new CyvaRia();
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.containerView, newFragment, null);
                                transaction.commit();

                            }

                        }else{
                            String errorMsg2 = "No network";
                            Snackbar.make(view, errorMsg2,  Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                        }


                    }else{
                        Snackbar.make(view, errorMsg3,  Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                }
            });

        }
        return view;
    }




    /**
     * With no picked items it sends one mode=minibar_total post carrying the typed total.
     * Otherwise it sends mode=minibar_item, and each item appends room_no, mode, maid_id and pgsql
     * again along with item_name[] and item_qty[]. For example, Water x2 and Soda x1 give two
     * item_name[]/item_qty[] pairs, Water/2 and Soda/1, in one body. room_task=minibar is added
     * when Globals asks for the CyvaRia return.
     */
    public void posting() {
        // Sending side
        if(items.size()==0) {
            String room = txtEdit.getText().toString();
            String user = maid;
            String mode ="minibar_total";
            String item_charge = etText.getText().toString();
            nameValuePairs.add(new BasicNameValuePair("item_charge", item_charge));
            nameValuePairs.add(new BasicNameValuePair("room_no",room));
            nameValuePairs.add(new BasicNameValuePair("mode", mode));
            nameValuePairs.add(new BasicNameValuePair("maid_id",user));
            nameValuePairs.add(new BasicNameValuePair("pgsql","1"));

            Globals g = Globals.getInstance();
            if(g.getCyvaRiaFragmentAfterPosting()==true){
                nameValuePairs.add(new BasicNameValuePair("room_task", "minibar"));
            }


        }

        for (int i = 0; i < items.size(); i++) {
            String room = txtEdit.getText().toString();
            String itemname = items.get(i).getItemName();
            // The quantity is converted to text, for example 2 becomes "2".
            String qty = new String("" + items.get(i).getQty());
            String mode ="minibar_item";
            String user = maid;

            nameValuePairs.add(new BasicNameValuePair("room_no",room));
            nameValuePairs.add(new BasicNameValuePair("item_name[]",itemname));
            nameValuePairs.add(new BasicNameValuePair("item_qty[]", qty));
            nameValuePairs.add(new BasicNameValuePair("mode", mode));
            nameValuePairs.add(new BasicNameValuePair("maid_id",user));
            nameValuePairs.add(new BasicNameValuePair("pgsql","1")); /* indicate use pgsql */


            Globals g = Globals.getInstance();
            if(g.getCyvaRiaFragmentAfterPosting()==true){
                nameValuePairs.add(new BasicNameValuePair("room_task", "minibar"));
            }

        }


        // Send the request
        try {

            // A new client is made on every call, and the request blocks until the server replies.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(ipaddress+"/posting.php");
            // Repeated keys such as item_name[] are kept in list order in the encoded body.
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs,
                    "UTF-8");
            httpPost.setEntity(form);

            // Transport errors and error HTTP statuses count as failure; the reply body is never
            // read.
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
            Log.i("InputStream", is.toString());
            is.close();
            // HttpResponseException extends ClientProtocolException, which is an IOException, so a
            // status of 300 or above lands in the catch below and sets network to false.
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }
            network = true;
        } catch (IOException e) {
            network = false;
            // start over on the next attempt so values are not sent twice
            nameValuePairs = new ArrayList<NameValuePair>();
            Log.e("Log_tag", "IOException");
            e.printStackTrace();
        }


    }



    /**
     * Sums each item's getSubItemTotalPrice and writes the result as a double's text form. For
     * example, subtotals 25.0 and 8.0 show as "33.0", and an empty list shows "0.0".
     */
    public void updateAmountTotal() {
        double ttamount = 0;
        for (int i = 0; i < items.size(); i++) {
            ttamount += items.get(i).getSubItemTotalPrice();
        }
        if (items.size()==0) {
            ttamount = 0 ;
        }

        // Looked up again through the stored view rather than read from the etText field.
        EditText etText = (EditText) view
                .findViewById(R.id.etTotal);
        etText.setText(new String("" + ttamount));
    }


    /**
     * The assignment inside the Log call stores the typed room in the room field. It then GETs
     * CheckGuestName.php with the URL-encoded room and shows the raw reply body as the guest name.
     */
    public void setGuestName(View v) {
        EditText editText = (EditText)v;
        Log.i("Lost Focus", room = editText.getText().toString());


        HttpClient Client = new DefaultHttpClient();
        String URL = ipaddress + "/CheckGuestName.php?RoomNumber=";
        String SetServerString = "";

        try {

            HttpGet httpget = new HttpGet(URL + URLEncoder.encode(room, "UTF-8"));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler throws for statuses of 300 or above. Any failure is only
            // logged, so the old guest name stays and picking and submitting are not enabled.
            SetServerString = Client.execute(httpget, responseHandler);

            guestName = (TextView)view.findViewById(R.id.guestName);
            guestName.setText(SetServerString);
            spinner1.setEnabled(true);
            sumbitBt.setEnabled(true);


        } catch (Exception ex) {

            Log.e("Failed", ex.toString());

        }




    }

    /**
     * Returns false only when the reply is exactly "NOT Found". Any other reply, and any exception
     * such as an unreachable server, leaves the result true, so posting is still attempted.
     */
    public Boolean checkRoomNumber(){
        Boolean checking = true;
        room = txtEdit.getText().toString();
        HttpClient Client = new DefaultHttpClient();
        String URL = ipaddress + "/checkroomnumber.php?RoomNumber=";
        String SetServerString = "";

        try {

            HttpGet httpget = new HttpGet(URL + URLEncoder.encode(room, "UTF-8"));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            SetServerString = Client.execute(httpget, responseHandler);
            if (SetServerString.equals("NOT Found")) {
                checking=false;
            }else{
                checking=true;
            }



        } catch (Exception ex) {
            Log.e("Failed", ex.toString());
        }
        return checking;

    }


    /**
     * Returns false only for the exact reply "PostingByItems". A failed request is logged and
     * yields true.
     */
    public Boolean checkPostingMode(){
        Boolean checking = true;
        HttpClient Client = new DefaultHttpClient();
        String URL = ipaddress + "/checkpostingmode.php";
        String SetServerString = "";

        try {

            HttpGet httpget = new HttpGet(URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            SetServerString = Client.execute(httpget, responseHandler);
            if (SetServerString.equals("PostingByItems")) {
                checking=false;
            }else{
                checking=true;
            }



        } catch (Exception ex) {
            Log.e("Failed", ex.toString());
        }
        return checking;

    }


    //download spinner item from web service
    public void addItemsOnSpinner1() {
        spinner1 = (Spinner)view.findViewById(R.id.spinner1);
        // Permits every StrictMode check on the current thread, so this synchronous download and
        // the later requests made from UI callbacks do not trigger policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The placeholder is appended before the downloaded entries so that spinner position 0 and
        // list index 0 stay aligned in both lists.
        listItemName.add(topItem);
        listPrice.add("0");

        String url = ipaddress+"/get_minibar_items_android.php";
        // getJSON returns only after parseJson has appended the catalog.
        Minibar.this.getJSON(url);

        // The adapter wraps listItemName itself, so the spinner shows exactly the entries appended
        // to it.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, listItemName);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(dataAdapter);
    }

    /**
     * Refreshes the cached settings from the Globals singleton and also clears its
     * job-dispatch-page flag each time it is called.
     */
    public void getGlobalsVariable(){
        Globals g = Globals.getInstance();
        g.setOnJobDispatchPage(false);
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
        activeRoomNo = g.getActiveRoomNo();
    }

    /**
     * Reads the whole reply line by line and trims it. If anything fails, the error is printed,
     * data stays empty and parseJson still runs.
     */
    public void getJSON(String url){
        String data="";
        HttpURLConnection con = null;
        try {
            URL url2 = new URL(url);
            con = (HttpURLConnection) url2.openConnection();
            StringBuilder sb = new StringBuilder();
            InputStream is = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String json;
            while ((json = bufferedReader.readLine()) != null) {
                sb.append(json + "\n");
            }

            bufferedReader.close();
            inputStreamReader.close();
            is.close();

            data = sb.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Called on both the success path and the failure path. An empty string then fails as JSON
        // inside parseJson and is caught there.
        parseJson(data);
    }

    /**
     * The reply "Error" shows the network message from Globals. Otherwise a JSON object with a
     * "datas" array of {itemName, price} objects is expected. A missing array adds nothing, and a
     * missing field is stored as an empty string.
     */
    public void parseJson(String s){
        try {
            if(s.equals("Error")){
                Snackbar.make(view, Globals.getInstance().getNetworkErrMsg(),  Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }else {
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonArray = jsonObject.optJSONArray("datas");
                if (jsonArray != null) {
                    // Each entry appends one name and one price together, which keeps the two
                    // lists the same length.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        String item_name = jsonObject.optString("itemName").toString();
                        String item_price = jsonObject.optString("price").toString();
                        listItemName.add(item_name);
                        listPrice.add(item_price);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
