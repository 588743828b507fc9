/*
 * Searches rooms by guest name on the app server and lists the matches. A button click empties the
 * shared list and builds a GET URL from the encoded search text and the user id. A background task
 * then reads the reply body and parses its data array into Rooms entries in that list. Any fetch
 * failure becomes the string "Error", which the parser shows as a snackbar.
 */
package RoomStatus;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestName extends Fragment {
	View view;
	String maid;
	EditText etSearch;
	/**
	 * This list is the same one the adapter displays, so each change must be followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<Rooms> rooms = new ArrayList<Rooms>();
	ListView roomsListView;
	GuestNameAdapter roomsAdapter;
	Button btSearch;
	TextView gntv;

	String ipaddress;
	String currentLanguage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.guestname, container, false);
		roomsListView = (ListView) view.findViewById(R.id.lvresult);
		etSearch=(EditText) view.findViewById(R.id.etSearch);
		btSearch=(Button) view.findViewById(R.id.btSearch);
		gntv=(TextView) view.findViewById(R.id.guestname);
		getGlobalsVariable();

		if  (currentLanguage=="hk") {
			etSearch.setHint("搜索房間號碼");
			gntv.setText("客人名稱 :");
			btSearch.setText("搜索");
		}
		if  (currentLanguage=="en") {
			etSearch.setHint("Search by guest name");
			gntv.setText("Guest Name :");
			btSearch.setText("Search");
		}
		if  (currentLanguage=="cn") {
			etSearch.setHint("搜索房间号码");
			gntv.setText("客人名称");
			btSearch.setText("搜索");
		}

		btSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// Clearing first keeps a new search from appending to the previous results.
				rooms.clear();
				roomsAdapter.notifyDataSetChanged();
				// Uri.encode escapes spaces and reserved characters in the search text; maid is
				// appended unencoded.
				getJSON(ipaddress + "/getRoomNumberByNameGet.php?guestName=" + Uri.encode(etSearch.getText().toString()) + "&runnerID=" + maid);
			}
		});

		// Created after the listener is attached, but within onCreateView, so it exists before any
		// click can run the handler.
		roomsAdapter = new GuestNameAdapter(getActivity(), R.layout.guestnamecell, rooms);
		roomsListView.setAdapter(roomsAdapter);

		return view;
	}

	public void getGlobalsVariable(){
		Globals g = Globals.getInstance();
		maid=g.getUserId();
		ipaddress=g.getAppServerIp();
		currentLanguage=g.getLanguage();
	}

	private void getJSON(String uri) {
		class GetJSON extends AsyncTask<String, Void, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {

				String uri = params[0];
				InputStream is=null;
				BufferedReader bufferedReader=null;

				try {
					URL url = new URL(uri);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					StringBuilder sb = new StringBuilder();

					is = con.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(is);

					bufferedReader = new BufferedReader(inputStreamReader);

					String json;
					// readLine drops line breaks, so they are re-added and the outer blanks
					// trimmed before returning.
					while ((json = bufferedReader.readLine()) != null) {
						sb.append(json + "\n");
					}

					bufferedReader.close();
					inputStreamReader.close();
					is.close();

					System.out.println(sb.toString().trim());
					return sb.toString().trim();

				} catch (Exception e) {
					// Any failure, including HttpURLConnection throwing on a 4xx or 5xx reply,
					// collapses into this sentinel.
					return "Error";
				}

			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				// The screen was left while the search was loading
				if (getActivity() == null) {
					return;
				}
				parseJson(s);
			}
		}

		GetJSON gj = new GetJSON();
		gj.execute(uri);
	}

	public void parseJson(String s) {
		try {
			// A server body that is literally "Error" is treated the same as a failed request.
			if (s.equals("Error")) {
				Snackbar.make(view, hk.com.peltalia.iconnectv1.Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
			} else {
				JSONObject jsonObject=new JSONObject(s);
				// A missing or non-array "data" leaves the list empty with no message.
				JSONArray jsonArray =jsonObject.optJSONArray("data");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						String room=jsonObject.optString("roomno").toString();
						String guestName=jsonObject.optString("guestname").toString();
						// Only the room number and guest name carry values; the remaining
						// constructor arguments are empty strings.
						rooms.add(new Rooms(room,"","","",guestName,"",""));
						roomsAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Snackbar.make(view, hk.com.peltalia.iconnectv1.Globals.getInstance().getNetworkErrMsg(), Snackbar.LENGTH_LONG)
			.setAction("Action", null).show();
		}	
	}
}
