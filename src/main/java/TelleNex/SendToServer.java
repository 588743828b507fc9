/*
 * Builds a compose screen from the list stored in Globals, then posts the typed message to the
 * server. onCreateView reads the user id, server address and language, sets the labels, and fills
 * selected with the checked entries, which feed both the list view and the post. Clicking send
 * stores the text in Globals, then either warns about a blank message or starts PostMessage.
 * PostMessage shows a dialog, sends the form on a background thread, and handles the reply on the
 * UI thread. Only the reply "Success" clears the stored text and returns to TelleNex; any other
 * reply shows the network error message from Globals.
 */
package TelleNex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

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

/**
 * Shows the people and groups checked on TelleNex and posts the typed message to them. After a
 * successful post TelleNex is shown again.
 */
public class SendToServer extends Fragment {

    View view;
    EditText etMessage;
    /**
     * Keeps the order of the Globals list. The adapter and PostMessage read this same list object.
     */
    ArrayList<Pager> selected = new ArrayList<Pager>();
    /**
     * The language branches below fill these fields, and the click listener and PostMessage read
     * them later.
     */
    String ipaddress, maid, currentLanguage, errorMsg1, errorMsg2, loadingMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sendtoserver, container, false);
        Globals g = Globals.getInstance();
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();

        TextView tvTo = (TextView) view.findViewById(R.id.displayTo);
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        Button btSend = (Button) view.findViewById(R.id.button);

        if (currentLanguage == "hk") {
            tvTo.setText("收件人 :");
            etMessage.setHint("訊息");
            btSend.setText("發送");
            errorMsg1 = "請輸入訊息";
            errorMsg2 = "發送成功";
            loadingMsg = "發送中...";
        }
        if (currentLanguage == "en") {
            tvTo.setText("To :");
            etMessage.setHint("Message");
            btSend.setText("Send");
            errorMsg1 = "Please input message";
            errorMsg2 = "Sent successfully";
            loadingMsg = "Sending ...";
        }
        if (currentLanguage == "cn") {
            tvTo.setText("收件人 :");
            etMessage.setHint("信息");
            btSend.setText("发送");
            errorMsg1 = "请输入信息";
            errorMsg2 = "发送成功";
            loadingMsg = "发送中...";
        }

        // Globals holds the whole list from TelleNex; only the checked entries are shown and sent.
        for (Pager pager : g.getArray()) {
            if (pager.getChecked()) {
                selected.add(pager);
            }
        }
        ListView lvTo = (ListView) view.findViewById(R.id.listView);
        lvTo.setAdapter(new PagersAdapter(getContext(), R.layout.pager, selected));

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is written to Globals before the blank check, and PostMessage reads it
                // from there. Input of only spaces trims to "", so errorMsg1 is shown and nothing
                // is sent.
                Globals.getInstance().setTelleNex(etMessage.getText().toString());
                if (Globals.getInstance().getTelleNex().trim().equals("")) {
                    Snackbar.make(view, errorMsg1, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    // A fresh task is made on each click because an AsyncTask instance can be
                    // executed only once.
                    new PostMessage().execute();
                }
            }
        });
        return view;
    }

    /** Posts the message with the checked pager ids and group names, comma-joined. */
    class PostMessage extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(loadingMsg);
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Example: Single entries with ids 12 and 7 and a Group named Kitchen give pagerIds
            // "12,7" and groups "Kitchen". A type with no entries is sent as "".
            String pagerIds = "", groups = "";
            for (Pager pager : selected) {
                if (pager.getPagerType().equals("Single")) {
                    // The comma is added only once the string is non-empty, so neither list starts
                    // with a separator.
                    pagerIds += (pagerIds.equals("") ? "" : ",") + pager.getPagerId();
                } else if (pager.getPagerType().equals("Group")) {
                    groups += (groups.equals("") ? "" : ",") + pager.getPagerName();
                }
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("message", Globals.getInstance().getTelleNex()));
            nameValuePairs.add(new BasicNameValuePair("pagerIds", pagerIds));
            nameValuePairs.add(new BasicNameValuePair("groups", groups));
            nameValuePairs.add(new BasicNameValuePair("maid_id", maid));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                // ipaddress is joined directly with the path, so it must already contain the
                // scheme and host.
                HttpPost httpPost = new HttpPost(ipaddress + "/posting_adhoc.php");
                // The form is encoded as UTF-8 so Chinese message text reaches the server intact.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                // BasicResponseHandler throws on any status of 300 or above, and that error lands
                // in the catch. trim lets a reply such as "Success\n" still match in
                // onPostExecute.
                return httpClient.execute(httpPost, new BasicResponseHandler()).trim();
            } catch (Exception e) {
                Log.e("Log_tag", e.toString());
                // This fixed reply never equals "Success", so any failure takes the error branch
                // in onPostExecute.
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            if (result.equals("Success")) {
                // The stored text is cleared only after success, so a failed send keeps it in
                // Globals.
                Globals.getInstance().setTelleNex("");
                Snackbar.make(view, errorMsg2, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // A new TelleNex replaces this screen and loads its lists again from the server.
                fragmentTransaction.replace(R.id.containerView, new TelleNex(), null);
                fragmentTransaction.commit();
            } else {
                Snackbar.make(view, Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }
}
