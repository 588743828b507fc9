/*
 * Shows a linen request screen where staff enter a room number, pick item quantities and post them
 * to the app server. onCreateView reads settings from the Globals singleton, sets
 * language-specific labels, and fills the item list synchronously through getItemList, getJSON and
 * parseJson before attaching LinenItemsAdapter. The adapter's plus and minus buttons change
 * quantities and call updateAmountTotal, which enables the submit button only while the total is
 * above zero. On submit, checkRoomNumber asks the server whether the room exists, then posting
 * sends the non-zero quantities, and the network flag it sets decides whether the form is reset
 * and whether the screen switches to CyvaRia.
 */
package Linen;

import CyvaRia.CyvaRia;

import android.content.Context;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared with LinenItemsAdapter, which reads itemsListView and sumbitBt
 * directly and calls updateAmountTotal.
 */
public class Linen extends Fragment {
    /**
     * Backing list for the adapter, filled once by parseJson; each LinenItem carries the quantity
     * that posting later sends.
     */
    ArrayList<LinenItem> items = new ArrayList<>();
    ListView itemsListView;
    LinenItemsAdapter itemsAdapter;
    View view;
    String ipaddress;
    String activeRoomNo;
    String room;
    String maid;
    String errorMsg;
    String errorMsg3;
    String topItem;

    String currentLanguage;
    /**
     * Set only by posting: true after a request completes with a status below 300, false after any
     * IOException; it is null until the first post.
     */
    Boolean network;

    Button sumbitBt;
    TextView etText;
    EditText txtEdit;

    /**
     * Form fields for the next post; posting appends to this list, so it is replaced with a new
     * one after each attempt, in posting on failure and in the click handler on success.
     */
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.linen, container, false);

        // Must run before the label setup and getItemList, since both depend on currentLanguage
        // and ipaddress read here.
        getGlobalsVariable();

        txtEdit = (EditText) view.findViewById(R.id.linen_roomNumber);
        itemsListView = (ListView) view.findViewById(R.id.linen_itemListView);
        etText = (TextView) view.findViewById(R.id.linen_etTotal);
        TextView tvDisplayroomNumber = (TextView) view.findViewById(R.id.linen_displayroomNumber);
        TextView tvDisplayTotal = (TextView) view.findViewById(R.id.linen_displayTotal);
        Button etSubmit = (Button) view.findViewById(R.id.linen_sumbitpost);

        Globals g = Globals.getInstance();

        // Prefills the room field with the active room stored in Globals, so a screen opened for a
        // chosen room needs no typing.
        txtEdit.setText(g.getActiveRoomNo());


        // Only these three codes set topItem, errorMsg and errorMsg3; for any other value the
        // layout text stays as inflated and the message fields remain null.
        if (currentLanguage == "hk") {
            tvDisplayroomNumber.setText("房間 :");
            tvDisplayTotal.setText("合計 :");
            etSubmit.setText("送出");
            topItem = "請選擇物品";
            errorMsg = "發送成功";
            errorMsg3 = "房間號碼錯誤";
        }
        if (currentLanguage == "en") {
            tvDisplayroomNumber.setText("Room Number :");
            tvDisplayTotal.setText("Total");
            etSubmit.setText("POST");
            topItem = "--Please select an item--";
            errorMsg = "Posted Sucessfully";
            errorMsg3 = "Wrong room number.";
        }
        if (currentLanguage == "cn") {
            tvDisplayroomNumber.setText("房间 :");
            tvDisplayTotal.setText("合计 :");
            etSubmit.setText("送出");
            topItem = "请选择物品";
            errorMsg = "发送成功";
            errorMsg3 = "房间号码错误";
        }

        if (txtEdit != null) {
            txtEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is consumed, closing the soft keyboard; other actions
                    // return false so their default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(txtEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Fills items synchronously before the adapter is built, so the list shows the fetched
        // rows as soon as it is attached.
        getItemList();


        itemsAdapter = new LinenItemsAdapter(getContext(), R.layout.linenitem, items, Linen.this);
        itemsListView.setAdapter(itemsAdapter);

        sumbitBt = (Button) view.findViewById(R.id.linen_sumbitpost);
        // Stays disabled until updateAmountTotal sees a positive total.
        sumbitBt.setEnabled(false);

        if (sumbitBt != null) {
            sumbitBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the room check and the post run inside this click handler, on the
                    // thread that delivers clicks, and block it until the server answers.
                    Boolean checkroom = checkRoomNumber();

                    if (checkroom) {
                        posting();

                        // posting() sets this to false when the request throws an IOException
                        // or the server answers with an error status.
                        if (network) {
                            txtEdit.setText("");
                            // Resetting every quantity to 0 before updateAmountTotal makes the
                            // total show 0 and keeps the button disabled for the next entry.
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).setLinenItemQty(0);
                            }
                            updateAmountTotal();
                            itemsAdapter.notifyDataSetChanged();
                            sumbitBt.setEnabled(false);
                            // A fresh list, so the next submit does not resend the fields of this
                            // post.
                            nameValuePairs = new ArrayList<NameValuePair>();

                            Snackbar.make(view, errorMsg, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null)
                                    .show();

                            Globals g = Globals.getInstance();
                            // After a post started from the duty roster, the flag and the active
                            // room are cleared before switching back to CyvaRia.
                            if (g.getCyvaRiaFragmentAfterPosting()) {
                                g.setCyvaRiaFragmentAfterPosting(false);
                                g.setActiveRoomNo("");

                                Fragment nextFragment = new CyvaRia();
                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.containerView, nextFragment, null);
                                fragmentTransaction.commit();
                            }

                        } else {
                            // The typed room and the quantities are kept, so the user can press
                            // submit again without re-entering them.
                            String errorMsg2 = "No network";
                            Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null)
                                    .show();
                        }

                    } else {
                        // Nothing is sent and nothing is cleared when the room check fails.
                        Snackbar.make(view, errorMsg3, Snackbar.LENGTH_LONG)
                                .setAction("Action", null)
                                .show();

                    }
                }
            });
        }
        return view;
    }

    /**
     * Builds the form from the quantities in items at this moment and sends it in one blocking
     * call. Example: quantities 2, 0 and 1 for items A, B and C add item_id[]=A, item_qty[]=2,
     * item_id[]=C, item_qty[]=1, then room_no and maid_id.
     */
    public void posting() {
        String room = txtEdit.getText().toString();
        String user = maid;
        // Each kept item adds an id and a quantity under the same repeated array keys, so the
        // server pairs them by their order.
        for (int i = 0; i < items.size(); i++) {
            String itemid = items.get(i).getLinenItemId();
            String qty = new String("" + items.get(i).getLinenItemQty());
            if (items.get(i).getLinenItemQty() != 0) {
                nameValuePairs.add(new BasicNameValuePair("item_id" + "[]", itemid));
                nameValuePairs.add(new BasicNameValuePair("item_qty" + "[]", qty));
            }
        }
        nameValuePairs.add(new BasicNameValuePair("room_no", room));
        nameValuePairs.add(new BasicNameValuePair("maid_id", user));

        Globals g = Globals.getInstance();

        // The extra room_task field is sent only when the Globals flag for returning to CyvaRia is
        // set.
        if (g.getCyvaRiaFragmentAfterPosting()) {
            nameValuePairs.add(new BasicNameValuePair("room_task", "linen"));
        }

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(ipaddress + "/posting_linen.php");
            UrlEncodedFormEntity form = null;
            // UTF-8 encoding keeps non-ASCII room numbers and ids intact in the form body.
            form = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
            httpPost.setEntity(form);
            // The response body is never read; a request that completes counts as a success
            // unless its HTTP status is an error.
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            Log.i("InputStream", is.toString());
            is.close();
            // HttpResponseException is an IOException subclass in Apache HttpClient, so an error
            // status lands in the catch below just like a lost connection.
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

    //when click the qty button
    public void updateAmountTotal() {
        // Sums every quantity, e.g. 2 + 0 + 1 gives 3, which enables the button and shows "3"; a
        // total of 0 disables it.
        int ttamount = 0;
        for (int i = 0; i < items.size(); i++) {
            ttamount += items.get(i).getLinenItemQty();
        }
        if (items.size() == 0) {
            ttamount = 0;
        }
        if (ttamount == 0) {
            sumbitBt.setEnabled(false);
        } else {
            sumbitBt.setEnabled(true);
        }
        TextView etText = (TextView) view.findViewById(R.id.linen_etTotal);
        etText.setText("" + ttamount);
    }

    //check the room number with the server
    public Boolean checkRoomNumber() {
        Boolean checking = true;
        room = (txtEdit.getText().toString());
        HttpClient Client = new DefaultHttpClient();
        String URL = ipaddress + "/checkroomnumber.php?RoomNumber=" + Uri.encode(room);

        try {
            HttpGet httpget = new HttpGet(URL);
            // BasicResponseHandler returns the body as a string and throws for a status of 300 or
            // more.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            final String SetServerString = Client.execute(httpget, responseHandler);
            if (SetServerString.equals("NOT Found")) {
                checking = false;
            } else {
                checking = true;
            }
        } catch (Exception ex) {
            Log.e("Failed", ex.toString());
        }
        return checking;
    }

    //fetching the item from server
    public void getItemList() {
        // Allowing everything in this thread's StrictMode policy lets getJSON make its blocking
        // request on the calling thread without the network-on-main-thread check stopping it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getJSON(ipaddress + "/getlinenitem.php");
    }

    //fetching settings from globals
    public void getGlobalsVariable() {
        Globals g = Globals.getInstance();
        // Marks the job dispatch page as no longer showing; the other values are copied into
        // fields that the rest of the fragment reads.
        g.setOnJobDispatchPage(false);
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
        activeRoomNo = g.getActiveRoomNo();
    }

    /**
     * Reads the whole response line by line into one trimmed string and hands it to parseJson; if
     * the request fails, data stays empty, the JSON parse of that empty string throws and is
     * caught, and items stays unchanged.
     */
    public void getJSON(final String url)
    {
        String data = "";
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
        parseJson(data);
    }

    //parsing the json item list into the linen items
    public void parseJson(String s) {
        String result = s;
        try {
            // A body of exactly "Error" is treated as a server-side failure and shows the Globals
            // network error message instead of parsing.
            if (result.equals("Error")) {
                Globals g = Globals.getInstance();

                Snackbar.make(view, g.getNetworkErrMsg(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null)
                        .show();
            } else {
                // Expects an object whose "item" array holds entries with itemId and itemDesc; a
                // missing array adds nothing, and missing keys become empty strings through
                // optString.
                JSONObject jsonData = new JSONObject(result);
                JSONArray jsonArray = jsonData.optJSONArray("item");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String item_id = jsonObject.optString("itemId").toString();
                        String item_name = jsonObject.optString("itemDesc").toString();
                        items.add(new LinenItem(item_id, item_name));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
