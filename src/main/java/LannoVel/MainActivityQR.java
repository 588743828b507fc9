/*
 * Logs a staff member entering or leaving a room, both in a local SQLite table and on the app
 * server. The room number comes from the text field or, when that is empty, from a QR scan whose
 * result arrives later in onActivityResult. Each event adds a row, rebuilds the list newest first,
 * and posts room, status, mode and user id as a form to the server's posting.php. The status field
 * is the shared state: a button sets it before scanning, and the scan result reads it to decide
 * the row text and the posted value.
 */
package LannoVel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import hk.com.peltalia.iconnectv1.Globals;
import hk.com.peltalia.iconnectv1.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivityQR extends Fragment {
	ListView itemsListView;
	ArrayAdapter<String> itemsAdapter;

	String maid;
	EditText etRoomNumber;
	String roomno;
	/**
	 * "0" until a button is pressed, then "1" for in or "2" for exit; it persists across the scan
	 * so onActivityResult knows which event to record.
	 */
	String status="0";

	View view;
	String displayRoom;
	String displayStatus;
	/**
	 * The database is reopened and closed on every access; reloadPending creates the table if
	 * absent, and onCreateView runs it before either button can insert.
	 */
	private final String dbName="Ccs3";
	private final String tableName="roomQR";

	String ipaddress;
	String currentLanguage;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.lannovel, container, false);
		// Must run before the label choice and reloadPending, which read currentLanguage, and
		// before any post, which needs ipaddress and maid.
		getGlobalsVariable();

		// Picks the room prefix that reloadPending puts on each list line.
		if  (currentLanguage=="hk") {
			displayRoom="房間: ";
		}
		if  (currentLanguage=="en") {
			displayRoom="Room: ";
		}
		if  (currentLanguage=="cn") {
			displayRoom="房间: ";
		}


		etRoomNumber=(EditText) view.findViewById(R.id.roomNumber);
		// Lifting all thread policy checks lets postStatus and onActivityResult run their blocking
		// HTTP POST on the UI thread without a StrictMode exception.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		reloadPending();

		// "in" button: record the room as entered, scanning a QR code when no room number is typed
		ImageView inImage=(ImageView) view.findViewById(R.id.imageButton2);
		inImage.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				status = "1";
				String roomNumber = etRoomNumber.getText().toString();
				// With no typed room, nothing is stored or posted here; that happens when the scan
				// result returns.
				if (roomNumber.equals("")) {
					scanQR(v);
				} 
				else {
					// Copied into the field because postStatus reads roomno, not the text box.
					roomno=roomNumber;
					SQLiteDatabase sampleDB =  getActivity().openOrCreateDatabase(dbName, getActivity().MODE_PRIVATE, null);
					// The stored text 'In  ' and ' Exit ' are exact literals; reloadPending
					// compares against ' Exit ' character for character, so both must stay in
					// sync.
					sampleDB.execSQL("INSERT INTO " + tableName + " (room,status) Values (?,'In  ');", new Object[]{roomNumber});
					sampleDB.close();
					reloadPending();
					// The local row is written first, so a failed post leaves it in the list and
					// only a toast reports the error.
					postStatus();
				}

			}
		});

		// "exit" button: record the room as left, scanning a QR code when no room number is typed
		ImageView outImage=(ImageView) view.findViewById(R.id.imageButton3);
		outImage.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				status = "2";
				String roomNumber = etRoomNumber.getText().toString();
				if (roomNumber.equals("")) {
					scanQR(v);
				} 
				else {
					roomno=roomNumber;
					SQLiteDatabase sampleDB = getActivity().openOrCreateDatabase(dbName, getActivity().MODE_PRIVATE, null);
					sampleDB.execSQL("INSERT INTO " + tableName + " (room,status) Values (?,' Exit ');", new Object[]{roomno});
					sampleDB.close();
					reloadPending();	
					postStatus();
				}
			}
		});

		return view;
	}

	/**
	 * Launches the external ZXing scanner restricted to QR codes, with request code 0. If no app
	 * handles the intent, only a console line is printed and no row is written.
	 */
	public void scanQR(View v){
		try{
			//start the ZXing scanning activity
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, 0);
		}catch(ActivityNotFoundException anfe){
			System.out.println("Error QR code");
		}
	}

	/**
	 * Sends four UTF-8 form fields and waits for the response. The body is not read: the stream is
	 * opened, logged and closed. Protocol and I/O failures are caught and shown in a long toast.
	 */
	public void postStatus() {
		String mode="housekeeping";
		// Prepare data to upload
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("room_no",roomno));
		nameValuePairs.add(new BasicNameValuePair("status",status));  
		nameValuePairs.add(new BasicNameValuePair("mode",mode));
		nameValuePairs.add(new BasicNameValuePair("maid_id",maid));
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(ipaddress + "/posting.php");
			UrlEncodedFormEntity urlEncodedFormEntity =
					new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPost.setEntity(urlEncodedFormEntity);  
			HttpResponse response = httpClient.execute(httpPost);  
			HttpEntity entity = response.getEntity();  
			InputStream inputstream = entity.getContent();
			// Logs the stream object's description, not the response content.
			Log.i("InputStream", inputstream.toString());
			inputstream.close();  
		} 

		catch (ClientProtocolException e) 
		{
			Log.e("ClientProtocol", "Log_tag");
			e.printStackTrace();
			String msg = "Error Posting!! " + e;
			Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
			toast.show();

		} 
		catch (IOException e) 
		{
			Log.e("Log_tag", "IOException");
			e.printStackTrace();
			Toast.makeText(getContext(), "Error Posting!! " + e, Toast.LENGTH_LONG).show();
		}

	}

	//this method gets the captured QR code details
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a null intent is skipped; neither requestCode nor resultCode is checked.
		if (intent!=null) {	
			String contents = intent.getStringExtra("SCAN_RESULT");
			// This local shadows the roomno field, so the field keeps its last typed value while
			// this method records and posts the scanned one, also stored in Globals.
			String roomno=contents;
			Globals g = Globals.getInstance();
			g.setRoom(roomno);

			SQLiteDatabase sampleDB =  getActivity().openOrCreateDatabase(dbName, getActivity().MODE_PRIVATE, null);
			// The status set by the pressed button picks the row text; any other value inserts
			// nothing, yet the post below still runs.
			if (status=="1") {
				sampleDB.execSQL("INSERT INTO " + tableName + " (room,status) Values (?,'In  ');", new Object[]{roomno});
			} else if (status=="2") {
				sampleDB.execSQL("INSERT INTO " + tableName + " (room,status) Values (?,' Exit ');", new Object[]{roomno});
			}
			sampleDB.close();
			reloadPending();

			// Repeats postStatus's request inline, but with the scanned room rather than the
			// field.
			String mode="housekeeping";

			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("room_no",roomno));
			nameValuePairs.add(new BasicNameValuePair("status",status));
			nameValuePairs.add(new BasicNameValuePair("mode",mode));
			nameValuePairs.add(new BasicNameValuePair("maid_id",maid));

			try
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(ipaddress + "/posting.php");
				UrlEncodedFormEntity urlEncodedFormEntity =
						new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httpPost.setEntity(urlEncodedFormEntity);  
				HttpResponse response = httpClient.execute(httpPost);  
				HttpEntity entity = response.getEntity();  
				InputStream inputstream = entity.getContent();

				Log.i("InputStream", inputstream.toString());
				inputstream.close();  
			} 

			catch (ClientProtocolException e) 
			{
				Log.e("ClientProtocol", "Log_tag");
				e.printStackTrace();
				String msg = "Error Posting!! " + e;
				Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
				toast.show();

			} 
			catch (IOException e) 
			{
				Log.e("Log_tag", "IOException");
				e.printStackTrace();
				Toast.makeText(getContext(), "Error Posting!! " + e, Toast.LENGTH_LONG).show();
			}	
		}
	}


	//to populate the list view from sqlite
	public void reloadPending()
	{

		itemsListView = (ListView) view.findViewById(R.id.list);
		Log.i("dbName", dbName);

		List<String> itemsList = new ArrayList<String>();
		SQLiteDatabase sampleDB =  getActivity().openOrCreateDatabase(dbName, getActivity().MODE_PRIVATE, null);
		// received defaults to local time text, so ordering it descending lists the newest event
		// first.
		sampleDB.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ "(room VARCHAR,status VARCHAR,received DATE DEFAULT (datetime('now','localtime')));");
		Cursor c = sampleDB.rawQuery("SELECT room,status,received FROM " + tableName + " order by received desc", null);
		if (c.moveToFirst()) {
			do {
				String date = c.getString(c.getColumnIndex("received"));
				String room = c.getString(c.getColumnIndex("room"));
				String status = c.getString(c.getColumnIndex("status"));
				displayStatus=status;
				// For hk and cn, ' Exit ' rows show the exit character and every other status
				// shows the entry one; otherwise the stored text is shown as is.
				if  (currentLanguage=="hk") {
					if (status.equals(" Exit ")) {
						displayStatus="出";
					} else {
						displayStatus="入";
					}
				}
				if  (currentLanguage=="cn") {
					if (status.equals(" Exit ")) {
						displayStatus="出";
					} else {
						displayStatus="入";
					}
				}

				// For example, with the en prefix, room 305 stored as 'In  ' yields "Room: 305 -
				// In   " followed by the received timestamp.
				itemsList.add(displayRoom + room + " - " + displayStatus + " " + date);
			} while (c.moveToNext());
		}
		c.close();
		sampleDB.close();
		// A new adapter on each reload replaces the whole list, so no old rows linger.
		itemsAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, itemsList);
		itemsListView.setAdapter(itemsAdapter);
	}

	/**
	 * Also clears the job-dispatch flag in Globals while this screen is shown.
	 */
	public void getGlobalsVariable(){
		Globals g = Globals.getInstance();
		g.setOnJobDispatchPage(false);
		maid=g.getUserId();
		ipaddress=g.getAppServerIp();
		currentLanguage=g.getLanguage();
	}

}
