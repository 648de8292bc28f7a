/*
 * Handles push messaging callbacks. It logs registration errors, turns incoming messages into a
 * status-bar notification that reopens CineflyerActivity, and reports registration changes to a
 * web service. Registration and unregistration both go through sendRegistration, which posts
 * device details plus a per-install UUID from id(). That UUID is kept in its own preferences file,
 * so the same value is sent on every later report.
 */
package it.gardalio.flyerucimarche;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GCMIntentService extends GCMBaseIntentService {
    @SuppressWarnings("hiding")
	private static final String TAG = "Push Notification Demo GCMIntentService";
 
    @Override
    protected void onError(Context ctx, String str) {
        // Only the six listed error codes are logged, and any other code is ignored.
        // equalsIgnoreCase returns false for a null str, so null is ignored too.
        if("ACCOUNT_MISSING".equalsIgnoreCase(str)) {
            Log.v(TAG, "Error Account Missing");
        }
        else if("AUTHENTICATION_FAILED".equalsIgnoreCase(str)) {
            Log.v(TAG, "Error Authentication Failed");
        }
        else if("INVALID_PARAMETERS".equalsIgnoreCase(str)) {
            Log.v(TAG, "Error Invalid Parameters");
        }
        else if("INVALID_SENDER".equalsIgnoreCase(str)) {
            Log.v(TAG, "Error Invalid Sender");
        }
        else if("PHONE_REGISTRATION_ERROR".equalsIgnoreCase(str)) {
            Log.v(TAG, "Error Phone Registration Error");
        }
        else if("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(str)) {
            Log.v(TAG, "Error Service Not Available");
        }
    }
 
    @Override
    protected void onMessage(Context ctx, Intent intent) {
        // Inserisci qui il codice da eseguire alla ricezione di una notifica
        String message = intent.getStringExtra("message");
        
        // message is null when the push carries no "message" extra.
        Log.v(TAG, "message: "+message);
        
        // Quindi la sfruttiamo nella notifica
        final int NOTIFICATION_ID = 1; // id della notifica
        String ns = Context.NOTIFICATION_SERVICE;
        
        // mostriamo la notifica
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.icon;        // icon from resources
        CharSequence tickerText = message;              // ticker-text
        long when = System.currentTimeMillis();         // notification time
        
        // notify is called with the fixed id 1, so each new message replaces the previous
        // notification instead of stacking.
        Notification notification = new Notification(icon, tickerText, when);
        
        // notification expanded message
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setImageViewResource(R.id.notification_image, R.drawable.icon);
        contentView.setTextViewText(R.id.notification_title, Constants.APP_TITLE);
        contentView.setTextViewText(R.id.notification_text, message);
        // The custom layout replaces the standard notification view and shows the app title and
        // the message text.
        notification.contentView = contentView;

        // what happens when notification is selected
        Intent notificationIntent = new Intent(this, CineflyerActivity.class);
        
        // With request code 0 and no flags, a matching PendingIntent is reused as it is.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        notification.contentIntent = contentIntent;
        
        // setup notification properties
        notification.defaults |= Notification.DEFAULT_VIBRATE;                                                
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND; 
        // Auto-cancel removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // display notification
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }
 
    @Override
    protected void onRegistered(Context ctx, String regId) {
 
        Log.v(TAG, "Successfull Registration : "+regId);
        
        // Reports the new token as enabled. onUnregistered sends the same report with register set
        // to false.
        sendRegistration(ctx, regId, true);
    }
    
    @Override
    protected void onUnregistered(Context ctx, String regId) {
        Log.v(TAG, "Successfully Unregistred : "+regId);
        sendRegistration(ctx, regId, false);
    }
    
    /**
     * Posts a URL-encoded form with the device model, Android release, app version, install UUID
     * and token. task is "register" in both directions, and only pushbadge, pushalert and
     * pushsound switch between enabled and disabled.
     */
    protected void sendRegistration(Context ctx, String regId, Boolean register) {
    	final String id = id(ctx);
    	final String PhoneModel = android.os.Build.MODEL;
    	final String AndroidVersion = android.os.Build.VERSION.RELEASE;
    	final String reg = (register) ? "enabled" : "disabled";
    	// Stays empty if the package lookup fails.
    	String versionName = "";
    	try {
    		PackageInfo pinfo = getPackageManager().getPackageInfo(GCMIntentService.this.getPackageName(),0);
    		versionName = pinfo.versionName;
    	} catch (PackageManager.NameNotFoundException e1) {
    		e1.printStackTrace();
    	}
    	
    	final String url = "http://mobile.newsstand.example/edicola/WSA_Edicola.asmx/_pushNotification";
    	// line starts with this text, so an UnsupportedEncodingException, whose catch is empty, is
    	// logged under that name. On success it holds the response body.
    	String line = "UnsupportedEncodingException";
    	
    	try {
	    	DefaultHttpClient httpClient = new DefaultHttpClient();
	    	HttpPost httpPost = new HttpPost(url);
	    	// 2 is only the initial capacity; the list grows to hold the 12 fields added below.
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    	nameValuePairs.add(new BasicNameValuePair("task", "register"));
	    	nameValuePairs.add(new BasicNameValuePair("appname", Constants.APP_TITLE+" Android"));
	    	nameValuePairs.add(new BasicNameValuePair("appversion", versionName));
	    	nameValuePairs.add(new BasicNameValuePair("deviceuid", id));
	    	nameValuePairs.add(new BasicNameValuePair("devicetoken", regId));
	    	// The model string is sent as both devicename and devicemodel.
	    	nameValuePairs.add(new BasicNameValuePair("devicename", PhoneModel));
	    	nameValuePairs.add(new BasicNameValuePair("devicemodel", PhoneModel));
	    	nameValuePairs.add(new BasicNameValuePair("deviceversion", AndroidVersion));
	    	nameValuePairs.add(new BasicNameValuePair("pushbadge", reg));
	    	nameValuePairs.add(new BasicNameValuePair("pushalert", reg));
	    	nameValuePairs.add(new BasicNameValuePair("pushsound", reg));
	    	nameValuePairs.add(new BasicNameValuePair("development", "production"));
	    	
	    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	// Blocks until the server answers. The response body is only logged.
	    	HttpResponse response = httpClient.execute(httpPost);
	    	
	    	HttpEntity entity = response.getEntity();

    		line = EntityUtils.toString(entity);
	    	
    	} catch (UnsupportedEncodingException e) {
    	} catch (MalformedURLException e) {
    		line = "MalformedURLException";
    	} catch (IOException e) {
    		line = "IOException";
    	}

    	Log.v("REG", line);
    }
    
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Leaves the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Returns one UUID per install. It is generated and committed on the first call and read back
     * from preferences afterwards. synchronized stops two concurrent first calls from generating
     * and storing different ids.
     */
    public static synchronized String id(Context context) {
    	String uniqueID = null;
    	if (uniqueID == null) {
    		SharedPreferences sharedPrefs = context.getSharedPreferences(
    			"PREF_UNIQUE_ID", Context.MODE_PRIVATE
    		);
    		uniqueID = sharedPrefs.getString("PREF_UNIQUE_ID", null);
    		if (uniqueID == null) {
    			uniqueID = UUID.randomUUID().toString();
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			editor.putString("PREF_UNIQUE_ID", uniqueID);
    			editor.commit();
    		}
    	}
    	return uniqueID;
    }
    
    /**
     * Returns the sender ids provided by the base service.
     */
    @Override
    protected String[] getSenderIds(Context context) {
        return super.getSenderIds(context);
    }

    /**
     * Called when the GCM server deleted pending messages.
     *
     * @param context application's context.
     * @param total number of messages that were deleted.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        super.onDeletedMessages(context, total);
    }
}
