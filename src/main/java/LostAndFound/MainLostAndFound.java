/*
 * Shows the lost-and-found list and records a newly found item. onCreateView reads settings from
 * Globals, attaches two adapters to the items and locations lists, and starts GetItems. GetItems
 * downloads both JSON replies off the UI thread and parses them into those lists. Tapping a
 * location ticks only that row. The submit button checks the item text and the ticked location,
 * then PostLostItem sends them with the user id. On a "Success" reply it clears the form and
 * reloads only the item list.
 */
package LostAndFound;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lost and found: lists the items from getLostAndFound.php and records a found item (a description
 * and one ticked location from getComAreaInfo.php) with posting_lostandfound.php.
 */
public class MainLostAndFound extends Fragment {
    /**
     * Kept in a field because the snackbars in the listeners and task callbacks use it after
     * onCreateView returns.
     */
    View view;
    /**
     * The adapters show these lists directly, so the parse methods fill them in place and then
     * notify the adapters.
     */
    ArrayList<Item> items = new ArrayList<>();
    ArrayList<ItemLocation> locations = new ArrayList<>();
    ItemsAdapter itemsAdapter;
    ItemsLocationAdapter locationAdapter;
    EditText etItem;
    String ipaddress, maid, currentLanguage;
    /**
     * These English defaults stay in use when the language is neither "hk" nor "cn", so "en" and
     * any other code get English text.
     */
    String loadingMsg = "Loading ...", postedMsg = "Posted Sucessfully", errorMsg1 = "Please input item.",
            errorMsg2 = "Please select location.";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lostandfound, container, false);
        // Must run before the language checks and URL building below, because it sets
        // currentLanguage, ipaddress and maid.
        getGlobalsVariable();

        TextView tvDisplayItem = (TextView) view.findViewById(R.id.lost_displayItem);
        TextView tvDisplayLocation = (TextView) view.findViewById(R.id.lost_displayLocation);
        etItem = (EditText) view.findViewById(R.id.lost_etItem);
        Button btSubmit = (Button) view.findViewById(R.id.lost_submit);

        if ("hk".equals(currentLanguage)) {
            tvDisplayItem.setText("物品 :");
            tvDisplayLocation.setText("地點 :");
            btSubmit.setText("送出");
            loadingMsg = "載入中...";
            postedMsg = "發送成功";
            errorMsg1 = "請輸入物品.";
            errorMsg2 = "請選擇地點.";
        }
        if ("cn".equals(currentLanguage)) {
            tvDisplayItem.setText("物品 :");
            tvDisplayLocation.setText("地点 :");
            btSubmit.setText("送出");
            loadingMsg = "载入中...";
            postedMsg = "发送成功";
            errorMsg1 = "请输入物品.";
            errorMsg2 = "请选择地点.";
        }

        itemsAdapter = new ItemsAdapter(getActivity(), R.layout.lostitem, items);
        ((ListView) view.findViewById(R.id.lost_itemListView)).setAdapter(itemsAdapter);

        locationAdapter = new ItemsLocationAdapter(getActivity(), R.layout.itemlocation, locations);
        ListView locationListView = (ListView) view.findViewById(R.id.lost_locationListView);
        locationListView.setAdapter(locationAdapter);
        // The submit handler reads the locations back through Globals.getItemLocation() rather
        // than through this field.
        Globals.getInstance().setItemLocation(locations);

        // Only one location can be ticked: a tap ticks that row and unticks the others.
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                for (int i = 0; i < locations.size(); i++) {
                    locations.get(i).setChecked(i == position);
                }
                locationAdapter.notifyDataSetChanged();
            }
        });

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals g = Globals.getInstance();
                g.setLostItemName(etItem.getText().toString().trim());
                // Stays "" when no row is ticked. If several rows were ticked, the last one in
                // list order would be kept.
                String location = "";
                for (ItemLocation itemLocation : g.getItemLocation()) {
                    if (itemLocation.getChecked()) {
                        location = itemLocation.getLocationName();
                    }
                }
                // The item is checked before the location. An empty item with a location ticked
                // shows errorMsg1, and a typed item with nothing ticked shows errorMsg2. The text
                // was trimmed above, so input of only spaces counts as empty.
                if (g.getItemName().isEmpty()) {
                    Snackbar.make(view, errorMsg1, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (location.isEmpty()) {
                    Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    new PostLostItem().execute(g.getItemName(), location);
                }
            }
        });

        // Both URLs go to one task, and the results come back in the same order: index 0 is the
        // item list and index 1 the locations.
        new GetItems().execute(ipaddress + "/getLostAndFound.php", ipaddress + "/getComAreaInfo.php");
        return view;
    }

    public void getGlobalsVariable() {
        Globals g = Globals.getInstance();
        g.setOnJobDispatchPage(false);
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
    }

    // download the response of the url; an empty string when it fails
    public String getJSON(String url) {
        // The builder lives outside the try, so a failure after some lines were read returns those
        // lines, trimmed. The error is recorded through Globals rather than thrown.
        StringBuilder sb = new StringBuilder();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = con.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            String json;
            while ((json = bufferedReader.readLine()) != null) {
                // readLine drops line breaks, so each line is rejoined with "\n" and the final
                // trim removes the last one.
                sb.append(json + "\n");
            }
            bufferedReader.close();
            is.close();
        } catch (Exception e) {
            Globals.getInstance().throwExceptionAndWriteToLocalDB("MainLostAndFound.java", "getJSON()", "Error on getting JSON", e);
        }
        return sb.toString().trim();
    }

    public void parseJsonItems(String jsonResult) {
        // Cleared first so a reload replaces the list instead of appending to it. Empty or
        // non-JSON text throws before anything is added, which leaves the list empty.
        items.clear();
        try {
            JSONArray jsonArray = new JSONObject(jsonResult).optJSONArray("data");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.getJSONObject(i);
                    // optString turns any missing field into "". The arguments follow the Item
                    // constructor's order.
                    items.add(new Item(o.optString("itemDesc"), o.optString("location"), o.optString("status"),
                            o.optString("datetime"), o.optString("itemId"), o.optString("numberofphoto")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Outside the try, so the list view refreshes even when parsing failed.
        itemsAdapter.notifyDataSetChanged();
    }

    public void parseJsonComAreaInfo(String jsonResult) {
        try {
            // Unlike items, this list is not cleared. It is parsed only on the first load, because
            // the reload after a post passes a single URL.
            JSONArray jsonArray = new JSONObject(jsonResult).optJSONArray("CommonAreaInfo");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Every location starts unticked.
                    locations.add(new ItemLocation(jsonArray.getJSONObject(i).optString("Location"), false));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationAdapter.notifyDataSetChanged();
    }

    //  Background Async Task to load the items and, when given, the locations
    class GetItems extends AsyncTask<String, String, String[]> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(loadingMsg);
            pDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String[] doInBackground(String... urls) {
            // results[i] holds the reply for urls[i]. A failed fetch gives an empty or partial
            // string, never null.
            String[] results = new String[urls.length];
            for (int i = 0; i < urls.length; i++) {
                results[i] = getJSON(urls[i]);
            }
            return results;
        }

        @Override
        protected void onPostExecute(String[] results) {
            try {
                pDialog.dismiss();
                parseJsonItems(results[0]);
                // The reload after a post sends one URL, so the locations list and its ticks are
                // left as they are.
                if (results.length > 1) {
                    parseJsonComAreaInfo(results[1]);
                }
            } catch (Exception ex) {
                // An exception from the dialog or from parsing is only logged, and the lists keep
                // whatever was added before it.
                Log.e("Failed lost and found", ex.toString());
            }
        }
    }

    //  Background Async Task to post the found item, then reload the list
    class PostLostItem extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(loadingMsg);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // args[0] is the item name and args[1] the location, in the order passed to execute in
            // the submit handler.
            nameValuePairs.add(new BasicNameValuePair("lostItem", args[0]));
            nameValuePairs.add(new BasicNameValuePair("location", args[1]));
            nameValuePairs.add(new BasicNameValuePair("maid_id", maid));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(ipaddress + "/posting_lostandfound.php");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                // BasicResponseHandler throws for a status of 300 or more, so error replies end in
                // the catch. The body is trimmed so it can be compared with "Success".
                return httpClient.execute(httpPost, new BasicResponseHandler()).trim();
            } catch (Exception e) {
                Log.e("Log_tag", e.toString());
                // An empty result makes onPostExecute show the network error message.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // Only the exact body "Success" clears the form. Any other reply, including "", keeps
            // the input so the user can retry.
            if (result.equals("Success")) {
                etItem.setText("");
                Globals.getInstance().setLostItemName("");
                for (ItemLocation itemLocation : locations) {
                    itemLocation.setChecked(false);
                }
                locationAdapter.notifyDataSetChanged();
                Snackbar.make(view, postedMsg, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                new GetItems().execute(ipaddress + "/getLostAndFound.php");
            } else {
                Snackbar.make(view, Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
    }
}
