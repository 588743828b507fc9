/*
 * Loads the signed-in user's duty roster from the app server and lists it. GetRoster fetches the
 * raw text off the UI thread, and parseJson turns each element of "data" into a RosterItem before
 * the list is bound. Tapping a row opens a dialog of three tasks; picking one stores the room and
 * a return flag in Globals, then swaps the main container to the chosen screen.
 */
package CyvaRia;

import Linen.Linen;

import MiniBar.Minibar;

import RoomStatus.MaidStatus;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room Allocation: the signed-in user's duty roster. A tapped room offers its tasks, and the
 * picked task makes it the active room; the task screen posts with room_task and comes back here.
 */
public class CyvaRia extends Fragment {

    View view;
    ListView rosterListView;
    RosterAdapter rosterAdapter;
    /**
     * Filled by parseJson and handed to RosterAdapter.
     */
    ArrayList<RosterItem> items = new ArrayList<>();
    String maid;
    String ipaddress;
    String currentLanguage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cyvaria, container, false);
        rosterListView = (ListView) view.findViewById(R.id.jobs_list);

        getGlobalsVariable();

        rosterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter is assigned only in onPostExecute, once the roster has loaded.
                optionSelect(rosterAdapter.get(position).getRoomNumber());
            }
        });

        // Globals values are read first, because the URL is built from them.
        new GetRoster().execute(ipaddress + "/getDutyRoster.php?runnerID=" + maid);
        return view;
    }

    public void getGlobalsVariable() {
        Globals g = Globals.getInstance();
        // Clears the flag that CaldeZo sets, since the dispatch page is no longer showing.
        g.setOnJobDispatchPage(false);
        maid = g.getUserId();
        ipaddress = g.getAppServerIp();
        currentLanguage = g.getLanguage();
    }

    // The tasks of a roster room: room status, minibar, linen. The picked task makes it the active room.
    public void optionSelect(final String roomNo) {
        // English is the default; every language keeps the same order, so which 0, 1 and 2 always
        // mean room status, minibar and linen.
        String[] tasks = {"Room Status", "Minibar", "Linen"};
        if (currentLanguage == "hk") {
            tasks = new String[] {"房間狀態", "迷你吧", "布草"};
        }
        if (currentLanguage == "cn") {
            tasks = new String[] {"房间状态", "迷你吧", "布草"};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(roomNo);
        builder.setItems(tasks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Globals g = Globals.getInstance();
                // Set before the screen changes, so the task screen knows the room and the return
                // target.
                g.setActiveRoomNo(roomNo);
                g.setCyvaRiaFragmentAfterPosting(true);
                Fragment nextFragment;
                if (which == 0) {
                    nextFragment = new MaidStatus();
                } else if (which == 1) {
                    nextFragment = new Minibar();
                } else {
                    nextFragment = new Linen();
                }
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The transaction is not added to the back stack, so the Back button does not
                // reverse this swap.
                fragmentTransaction.replace(R.id.containerView, nextFragment, null);
                fragmentTransaction.commit();
            }
        });
        builder.create().show();
    }

    //  Background Async Task to load the roster
    class GetRoster extends AsyncTask<String, Void, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading Roster ...");
            if (currentLanguage == "hk") {
                pDialog.setMessage("載入中...");
            }
            if (currentLanguage == "cn") {
                pDialog.setMessage("载入中...");
            }
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                InputStream is = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                String json;
                while ((json = bufferedReader.readLine()) != null) {
                    sb.append(json + "\n");
                }
                bufferedReader.close();
                is.close();
                // Returns the trimmed body; any failure returns "Error", which parseJson answers
                // with a Snackbar.
                return sb.toString().trim();
            } catch (Exception e) {
                Log.e("Failed roster", e.toString());
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            pDialog.dismiss();
            // Runs on the UI thread, so parseJson may show a Snackbar and change items here.
            parseJson(s);
            // The adapter is built even after an error, with whatever items holds.
            rosterAdapter = new RosterAdapter(getActivity(), R.layout.roster, items);
            rosterListView.setAdapter(rosterAdapter);
        }
    }

    public void parseJson(String s) {
        try {
            // A server body that is exactly "Error" takes this same path.
            if (s.equals("Error")) {
                Snackbar.make(view, Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                // optString turns any missing key into an empty string, so a RosterItem is built
                // even for incomplete elements.
                JSONArray jsonArray = new JSONObject(s).optJSONArray("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject o = jsonArray.getJSONObject(i);
                        items.add(new RosterItem(o.optString("id"), o.optString("roomNumber"),
                                o.optString("guestCount"), o.optString("status"), o.optString("workDate"),
                                o.optString("checkin"), o.optString("checkout"), o.optString("name"),
                                o.optString("active"), o.optString("remark"), o.optString("progressStatus")));
                    }
                }
            }
        } catch (JSONException e) {
            // Rows added before a malformed element stay in items and are still shown.
            e.printStackTrace();
        }
    }
}
