/*
 * Handles incoming Firebase data messages for the app. It acknowledges each one to the app server,
 * skips repeats by msgid, shows a notification, stores the message in the local "message" table
 * and plays a ringtone. The order matters: the acknowledgement goes out before the duplicate
 * check, so repeated deliveries are still acknowledged, and the dispatch-page broadcast goes out
 * for repeats as well. State is shared through Globals: the server URL and user id for the
 * acknowledgement, the current activity and dispatch-page flag for the broadcast, and the last
 * push type, which the insert step sets.
 */
package hk.com.peltalia.iconnectv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyFcmListenerService extends FirebaseMessagingService {
	private static final String TAG = "MyFcmListenerService";
	String messages2;
	int count;
	
	/**
	 * Assigned in onCreate; onMessageReceived uses it to send the refresh broadcast.
	 */
	LocalBroadcastManager mBroadcaster;

	Context applicationContext;
	@Override
	public void onCreate() {
		try{
		super.onCreate();
		mBroadcaster = LocalBroadcastManager.getInstance(this);

		Globals g = Globals.getInstance();
		Activity current = g.getActivity();
		Boolean onJobDispatchPage = g.getOnJobDispatchPage();
		// The Boolean cannot be null when unboxed here, because Globals starts it at false and its
		// setter takes a primitive.
		if (current != null && onJobDispatchPage) {
			Intent intent = new Intent();
			intent.setAction("hk.com.peltalia.iconnectv1");
			mBroadcaster.sendBroadcast(intent);
		}
		}catch (Exception e){

		}
	}

	
	@Override
	public void onMessageReceived(RemoteMessage messageOrg) {
		try {
			super.onMessageReceived(messageOrg);
			// The keys "m", "t", "j", "time", "messageid" and "mPhoto" must all be present. A
			// missing one throws on toString(), and the outer catch then drops the whole message:
			// no ack, no row, no notification, only a row in the Debug table. Only "msgid" is optional.
			String message = messageOrg.getData().get("m").toString();
			String type = messageOrg.getData().get("t").toString();
			String jobType = messageOrg.getData().get("j").toString();
			String crDate = messageOrg.getData().get("time").toString();
			String messageID = messageOrg.getData().get("messageid").toString();
			String mphoto = messageOrg.getData().get("mPhoto").toString();
			String msgid;
			// msgid is optional; "0" stands for "no id", which skips the duplicate check but still
			// sends an acknowledgement.
			if (messageOrg.getData().get("msgid") != null) {
				msgid = messageOrg.getData().get("msgid").toString();
			} else {
				msgid = "0";
			}

			// An empty messageID becomes "0", which InsertToMobileDatabase stores as unread.
			if (messageID.equals("")) {
				messageID = "0";
			}

			// An empty photo value becomes "0" so that Long.parseLong in the insert succeeds.
			if (mphoto.equals("")) {
				mphoto = "0";
			}


			// Only a msgid sent as an empty string skips the acknowledgement; an absent msgid has
			// already become "0" and is acknowledged.
			if (!"".equals(msgid)) {
				// The network call runs synchronously; IOException and ClientProtocolException are
				// logged inside sendACK, but any other exception reaches the outer catch and stops
				// handling of this message.
				sendACK(msgid);
			}


			Boolean doubleMessage = false;
			// Deduplication needs a real id: for "" and "0", doubleMessage stays false and the
			// message is always shown and stored.
			if (!"".equals(msgid) && !"0".equals(msgid)) {
				doubleMessage = checkDoubleMessage(msgid);
			}

			if (!doubleMessage) {
				// The notification is posted before the row is stored; each method catches its own
				// errors, so a failure in one does not stop the other.
				sendNotification(message, type);
				InsertToMobileDatabase(type, message, messageID, crDate, mphoto, msgid);

				// Push notification will ring
				try {
					// This ringtone plays in addition to the sound set on the notification itself;
					// a failure here is only printed.
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
					r.play();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs for duplicates too, so an open dispatch page is told to refresh even when
			// nothing new was stored.
			Globals g = Globals.getInstance();
			Activity current = g.getActivity();
			Boolean onJobDispatchPage = g.getOnJobDispatchPage();
			if (current != null && onJobDispatchPage) {
				Intent intent = new Intent();
				intent.setAction("hk.com.peltalia.iconnectv1");
				mBroadcaster.sendBroadcast(intent);
			}
		} catch (Exception e){
			// Records the failure in the local Debug table through Globals; this only works if
			// Globals has had its context set.
			Globals.getInstance().throwExceptionAndWriteToLocalDB("MyFcmListenerService.java", "onMessageReceived()", "Error on receiving the push message", e);
		}
	}

	private void promptUserToUpdateNotificationChannelSettings() {
		new AlertDialog.Builder(MyFcmListenerService.this)
				.setTitle("Enable Notification Sound")
				.setMessage("Notification sound is disabled for this app. Please enable sound in notification settings to receive alerts with sound.")
				.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openNotificationSettings();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void promptUserToEnableNotifications() {
		new AlertDialog.Builder(MyFcmListenerService.this)
				.setTitle("Enable Notifications")
				.setMessage("Notifications are disabled for this app. Please enable notifications in system settings.")
				.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openNotificationSettings();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void openNotificationSettings() {
		Intent intent = new Intent();
		// API 26 and later open the app's notification page; older versions open the app details
		// screen instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		} else {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
		}
		startActivity(intent);
	}

	private void promptUserToIncreaseVolume() {
		new AlertDialog.Builder(MyFcmListenerService.this)
				.setTitle("Notification Volume is Muted")
				.setMessage("Your notification volume is muted or set to zero. Please increase the volume to hear alert sounds.")
				.setPositiveButton("Open Sound Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openSoundSettings();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void openSoundSettings() {
		Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
		startActivity(intent);
	}
	
	/**
	 * Returns true when at least one stored row has this msgid. Any failure, such as a non-numeric
	 * msgid or a missing table, is swallowed and returns false, so the message is treated as new.
	 */
	private Boolean checkDoubleMessage(String msgid)
	{
		Boolean doubleMessage = false;
		try {
			String dbname = "Ccs3";
			
			// msgid is numeric; parsing keeps it from altering the query
			String sqlSelectMsg = "select * from " + "message" + " where msgid = "+Long.parseLong(msgid);
			// MODE_PRIVATE opens the "Ccs3" database as private to the app.
			SQLiteDatabase mobileDB = openOrCreateDatabase(dbname, MODE_PRIVATE, null);
			Cursor eachRaw = mobileDB.rawQuery(sqlSelectMsg, null);
			
			// Only whether a row exists matters; the loop sets the same true value for each row.
			if (eachRaw.moveToFirst()) {
				do {
					doubleMessage = true;
				} while (eachRaw.moveToNext());
			}
			eachRaw.close();
			mobileDB.close();
		} catch (Exception ex) {

		}
		return doubleMessage;
	}
	
	/**
	 * Works out the read flag, repeats the duplicate check, inserts one row stamped with local
	 * time, then records the push type in Globals; all failures are only logged.
	 */
	private void InsertToMobileDatabase(String msgtype, String message,
			String messageID, String crDate, String mphoto, String msgid) {
		
		try {

			String dbname = "Ccs3";

			// The read flag depends on messageID: "0" stays "0" (unread), and any other value such
			// as "57" gives "1"; a single space gives "0".
			String read = "0";

			if (!"0".equals(messageID)) {
				read = "1";
			}

			if (messageID.equals(" ")) {
				read = "0";
			}

			if (messageID == " ") {
				read = "0";
			}
			
			Boolean doubleMessage = false;
			// A msgid of "" is stored as "0"; only other ids are rechecked against existing rows.
			if (!"".equals(msgid)) {
				if (!"0".equals(msgid)){
					doubleMessage = checkDoubleMessage(msgid);
				}
			} else {
				msgid = "0";
			}
			if (!doubleMessage)
			{
				// text values are bound, numeric ones parsed
				String sqlInsertMsg = "INSERT INTO message (type,message,messageID,received,createDate,read,mphoto,msgid) Values (?,?,?,"
				+ "datetime('now','localtime')" + 
				",?,?,"
				+ Long.parseLong(mphoto) + "," + Long.parseLong(msgid) + ")";
				
				SQLiteDatabase mobileDB = openOrCreateDatabase(dbname, MODE_PRIVATE, null);
				mobileDB.execSQL(sqlInsertMsg, new Object[] { msgtype, message, messageID, crDate, read });
				mobileDB.close();
			}
			    // Maps the message type to the codes listed in Globals: "PMS" gives 3, "Adhoc"
			    // gives 2 and "New" gives 1; any other type gives 0.
			    Globals g = Globals.getInstance();
			    if(msgtype.equals("PMS"))
			    g.setLastPushNotificationType(3);
			    else if(msgtype.equals("Adhoc"))
			    g.setLastPushNotificationType(2);
			    else if(msgtype.equals("New"))
			    g.setLastPushNotificationType(1);
			    else
			    g.setLastPushNotificationType(0);
		} catch (Exception ex) {
			Log.e("Failed GCM", ex.toString());
		}
	}
	
	/**
	 * Builds a notification that opens MainActivity when tapped; "Adhoc" messages use the bundled
	 * job_alert sound and all other types use the default notification sound.
	 */
	private void sendNotification(String messages,String type) {
		try {
			Random rand = new Random();
			// Ids range from 0 to 4, so at most five notifications from this method show at once;
			// a new one that draws an id already showing replaces that notification.
			int notificationId = rand.nextInt(5);
			Intent intent = new Intent(this, MainActivity.class);
			// SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a new
			// copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The notification id is the request code, so each showing notification has its own
			// one-shot PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
					intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

			Uri defaultSoundUri;

			if (type.equals("Adhoc")){
				defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.job_alert);
			} else {
				defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle("iConnect")
					.setContentText(messages).setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);
			// On API 26 and later a notification without a valid channel is not shown, so the
			// channel must be attached before build().
			setNotificationChannel(notificationBuilder, this);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}catch (Exception e){

		}

	}

	/**
	 * Posts msgid and the Globals user id as a UTF-8 form to ACKJobMessage.php on the app server;
	 * the response body is not read, and its stream is only closed.
	 */
	private void sendACK(String msgid)
	{
		Globals g = Globals.getInstance();
	    String ipaddress = g.getAppServerIp();
	    String maid = g.getUserId();
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	    nameValuePairs.add(new BasicNameValuePair("msgid",msgid));
	    nameValuePairs.add(new BasicNameValuePair("maid_id",maid));
	    
	    try {
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(ipaddress+"/ACKJobMessage.php");
	        UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	        httpPost.setEntity(form);
		    HttpResponse response = httpClient.execute(httpPost);

	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	        Log.i("InputStream", is.toString());
	        is.close();

	    } catch (ClientProtocolException e) {
	        Log.e("ClientProtocol", "Log_tag");
	    } catch (IOException e) {
	        Log.e("Log_tag", "IOException");
	    }
	}

	// Creates the channel and assigns it to the builder via reflection
	public static void setNotificationChannel(Object builder, Context context) {
		// Does nothing below API 26, where notification channels do not exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "iconnect";
			String channelName = "Push Notifications (High Priority)";
			int channelImportance = NotificationManager.IMPORTANCE_HIGH;

			try {
				// Reflection is used because NotificationChannel and setChannelId are looked up by
				// name at run time rather than called directly.
				Class<?> notificationChannelClazz = Class.forName("android.app.NotificationChannel");
				Constructor<?> notificationChannelConstructor = notificationChannelClazz
						.getDeclaredConstructor(String.class, CharSequence.class, int.class);
				// The same channel id is created on every call; creating an existing channel again
				// does not reset its importance, so settings the user has changed stay in place.
				Object notificationChannel = notificationChannelConstructor.newInstance(channelId, channelName, channelImportance);

				Method createNotificationChannelMethod = notificationManager.getClass().getDeclaredMethod(
						"createNotificationChannel", notificationChannelClazz);
				createNotificationChannelMethod.invoke(notificationManager, notificationChannel);

				// getDeclaredMethod looks only at methods declared on the builder's exact class;
				// if that lookup fails, the exception is caught below and only logged.
				Method setChannelIdMethod = builder.getClass().getDeclaredMethod(
						"setChannelId", String.class);
				setChannelIdMethod.invoke(builder, channelId);

				Log.d("iConnect", "Notification channel set successfully");
			} catch (Exception e) {
				Log.e("iConnect", "Creating/setting notification channel failed", e);
			}
		}
	}

}
