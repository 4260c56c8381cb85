/*
 * Handles incoming push messages and decides whether to show each one as a system notification.
 * onMessageReceived reads string fields from the message data and fills defaults for missing ones.
 * It then applies a re-engagement check, a distance check for the "Target" actions, the user's
 * "gcm_news" preference and an app version range. sendNotification records the time, maps the
 * action to an Intent, posts the notification and can ask for text-to-speech. PreferenceMode is
 * set in onMessageReceived and read in sendNotification, so sendNotification must run after it.
 */
package net.valvafen.rttraffic16.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.logic.Constants;

/**
 * Receives GCM messages and shows them as notifications, filtered by
 * version range, user preference and target location.
*/
public class GlobGcmListenerService extends GcmListenerService implements Constants {
    private static final String TAG = "GlobGcmListenerService";
    private LocationManager LocMngr;
    /**
     * A fixed notification ID, so each new notification replaces the one before it.
     */
    private static final int GCM_NOTIFICATION_MSG = 100; 
    /**
     * Set at the start of each received message and reused by sendNotification, so both open
     * "GlobSettings" in the same mode.
     */
    private int PreferenceMode;

    /** Called when message is received. */
    @Override
    public void onMessageReceived(String from, Bundle data) {
    	//Store notifications content
		String message = data.getString("message");
		String title = data.getString("title");
		String action = data.getString("action");
		String link = data.getString("link"); //Parameters only for action Link / Link Target
		String minVersion = data.getString("minVersion"); //Lowest app version to notify
		String maxVersion = data.getString("maxVersion"); //Highest app version to notify
		String lat = data.getString("lat"); //Parameters only for action Targets
		String lon = data.getString("lon"); //Parameters only for action Targets
		String radius = data.getString("radius"); //Parameters only for action Targets
		String sound = data.getString("sound"); //Sound parameter
		String tts = data.getString("tts"); //Text To Speech
		String LaunchReEngage = data.getString("reengage");
		
		Boolean InRadius = true;
		Boolean PlayHorn = false;
    	Boolean needReEngage = false;
    	Integer CurrentVersion = 0;
    	
    	//Pick the SharedPreferences mode for the platform version
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){PreferenceMode = Context.MODE_PRIVATE;}
    	else{PreferenceMode = Context.MODE_MULTI_PROCESS;}
    	SharedPreferences sharedPref = getSharedPreferences("GlobSettings", PreferenceMode);
    	boolean GCM_NEWS = sharedPref.getBoolean("gcm_news", true);
    	
    	if (LaunchReEngage != null ){ 
    		//Re-engage mechanism
    		//last launch date if available is returned, or 0
    		Long DeltaLastLaunchDate = sharedPref.getLong("LastLaunchDate", 0);
    		// The reengage field is a number of days. With "3", the limit is 3 × 86,400,000 =
    		// 259,200,000 ms. Re-engagement is needed when no launch date is stored, or when that
    		// limit has passed since the last launch. A non-numeric value throws
    		// NumberFormatException.
    		if( DeltaLastLaunchDate == 0 || DeltaLastLaunchDate + (Integer.parseInt(LaunchReEngage) * (24*60*60*1000L)) <= System.currentTimeMillis()){
    			needReEngage = true;
    			Log.i(TAG, "Need re-engagement has not launched since " + Integer.parseInt(LaunchReEngage) + " days");
    		}			
    	}
    	
		//Define app version
	    try
	    {
	    	// If the lookup fails, CurrentVersion stays 0.
	    	CurrentVersion = getPackageManager().getPackageInfo("net.valvafen.rttraffic16", 0).versionCode;
	    	Log.i(TAG, "CurrentVersion " + CurrentVersion + " minVersion " + minVersion + " maxVersion " + maxVersion);
	    } catch(Exception e)
	    {
	        Log.e(TAG, "Error Getting version " + e.toString());
	    }
			
		//Set default values if null
		if (action == null){action="App";}
        if (message == null){message="";}
        if (link == null){link="https://www.app-site.example";}
        if (title == null){title=getText(R.string.app_name).toString();}
        // Missing bounds default to the current version, so the range check passes for them.
        if (minVersion == null){minVersion=CurrentVersion.toString();}
        if (maxVersion == null){maxVersion=CurrentVersion.toString();}
        // Only the exact string "true" turns the sound on.
        if (sound == null){PlayHorn=false;}
        else{if (sound.equals("true")){PlayHorn=true;}}
        if (tts == null){tts="";}
        
        // The distance filter applies only to "Link Target" and "App Target" messages that carry
        // lat, lon and radius; everything else counts as in range.
        if (lat != null && lon != null && radius != null && ( action.equals("Link Target") || action.equals("App Target") ) ){
        	//Check if user is in range before sending the notification
        	LocMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	String locationProvider = LocationManager.PASSIVE_PROVIDER;
        	Location lastKnownLocation = LocMngr.getLastKnownLocation(locationProvider);
        	// With no last-known fix, or a zero latitude or longitude, the distance check is
        	// skipped and the message counts as in range.
        	if(lastKnownLocation != null && lastKnownLocation.getLatitude() != 0 && lastKnownLocation.getLongitude() != 0){
        		double dTargetLat = Double.parseDouble(lat);
        		double dTargetLon = Double.parseDouble(lon);
        		Location TargetLocation = new Location("reverseGeocoded");
        		TargetLocation.setLatitude(dTargetLat);
        		TargetLocation.setLongitude(dTargetLon);
        		// distanceTo gives meters, so the value is divided by 1000 and compared to radius
        		// in km. A distance of 12,500 m against radius "10" gives 12.5 > 10, so the
        		// message is suppressed.
        		if (lastKnownLocation.distanceTo(TargetLocation)/1000 > Double.parseDouble(radius)){InRadius = false;}
        	} 
        }
        
        // Topic messages get no special handling
        if (from.startsWith("/topics/")) {}
        
		// The re-engagement notification always opens the app, whatever the action. It ignores the
		// radius, the news preference and the version range.
		if( needReEngage == true ){
			sendNotification(message, title, "App", link, PlayHorn, tts );
		}
		
        // A message carrying reengage never goes through this normal path. An empty message is
        // also never shown.
        if(LaunchReEngage == null && InRadius == true && GCM_NEWS == true && message.equals("") == false){
        	// With CurrentVersion 42, the range 40 to 45 shows the message and 43 to 45 does not.
        	// A minVersion of "0" shows it for any version.
        	if( ((CurrentVersion >= Integer.parseInt(minVersion) && CurrentVersion <= Integer.parseInt(maxVersion))) || minVersion.equals("0") ){
      			sendNotification(message, title, action, link, PlayHorn, tts );
        	}
        }
    }

    /**
     * Create and show a notification containing the received GCM message.
     */
    private void sendNotification(final String message, final String title, final String Action, final String Link, final Boolean PlaySound, final String tts) {     
    	SharedPreferences notifPref = getSharedPreferences("GlobSettings", PreferenceMode);
    	
		Long DeltaLastNotifDate = notifPref.getLong("LastNotifDate", 0);
		Boolean NoDateFilter = true;
		// With NoDateFilter set to true, this branch is always taken; LastNotifDate is updated on
		// every notification.
		if( NoDateFilter || (DeltaLastNotifDate == 0) || (DeltaLastNotifDate + (24*60*60*1000L) <= System.currentTimeMillis()) ){
			Log.i(TAG, "Notification has not launched since " + 1.0 + " days");
			//Store last notification date
			SharedPreferences.Editor LastNotifEditor = notifPref.edit();
			LastNotifEditor.putLong("LastNotifDate", System.currentTimeMillis() );
			// apply() exists only from Gingerbread on, so older devices use the synchronous
			// commit().
			if(  Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ){ LastNotifEditor.commit(); }
			else{ LastNotifEditor.apply(); }
	    	Intent intent;
	    	// "App" and "App Target" open GlobMap, and "Update" opens the store page. "Link" and
	    	// "Link Target" open the link. Any other value is used as the Intent action itself.
	    	if( Action.equals("App") || Action.equals("App Target") ){
	    		//Launch App
		    	intent = new Intent(this, GlobMap.class);
	    	} else{
	        	if( Action.equals("Update") ){
	        		//Redirect to market
	        		intent = new Intent().setAction(Intent.ACTION_VIEW);
	        		String url = "market://details?id=" + this.getBaseContext().getPackageName();
	        		intent.setData(Uri.parse(url));
	        	}
	        	else{
	        		if( Action.equals("Link") || Action.equals("Link Target") ){
	        			//Launch link in internet browser
	        			intent = new Intent().setAction(Intent.ACTION_VIEW);
	        			intent.setData(Uri.parse(Link));
	        		}
	        		else{
	        			//Execute action defined in server side
	        			intent = new Intent().setAction(Action);	
	        		}
		    	}
	    	}
	    	// CLEAR_TOP reuses an existing GlobMap instance instead of stacking a new one on top.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // Request code 0 is shared by every notification. With FLAG_ONE_SHOT, the
	        // PendingIntent can be sent only once.
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
	
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
	                .setSmallIcon(R.drawable.logo_grey_32)
	                .setContentTitle(title)
	                .setContentText(message)	                
	                .setAutoCancel(true)
	                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	                .setContentIntent(pendingIntent);
	        if (PlaySound){
	        	Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        	notificationBuilder.setSound(defaultSoundUri);
	        }
	        // The speech request goes out as a broadcast before the notification is posted, and it
	        // does not depend on the notification being shown.
	        if (tts.equals("") == false){
	        	//Ask the TTS receiver to speak the sentence
	    		Intent i = new Intent();
	            i.setAction("net.valvafen.rttraffic16.tts.SAY_EVENT");
	            i.putExtra("SaySentence", ""+tts);
	    		this.getBaseContext().sendBroadcast(i);
	        }
	
	        NotificationManager notificationManager =
	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
	        notificationManager.notify(GCM_NOTIFICATION_MSG /* ID of notification */, notificationBuilder.build());
		}
		else{
			Log.i(TAG, "Notification has been launched in the last " + 1.0 + " days. Skip notification");
		}
		
    }
}
