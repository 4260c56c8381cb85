/*
 * Starts the Facebook SDK and logs app activation when the process starts. It also builds one
 * Google Analytics tracker per TrackerName on first request and caches it. setTrackerScreen only
 * acts on trackers that getTracker has already cached, so getTracker must run first for a given
 * name. Both methods lock on the application object while they use the shared map.
 */
package net.valvafen.rttraffic16;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.valvafen.rttraffic16.logic.Constants;

public class GlobApp extends Application implements Constants {

  private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
  public static int GENERAL_TRACKER = 0;
  private static final String TAG = "GlobApp";

	  public enum TrackerName {
		KA_TRACKER,
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	  }


	  HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();



	  public GlobApp() {
	    super();
	  }
	  
	  @Override
      public void onCreate() {
	    super.onCreate();
	    FacebookSdk.sdkInitialize(getApplicationContext());
	    AppEventsLogger.activateApp(this);
	  }

	  synchronized public Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {

	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      analytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);

            Tracker t;
            // KA_TRACKER and APP_TRACKER are configured from XML resources. GLOBAL_TRACKER and
            // ECOMMERCE_TRACKER both fall through to PROPERTY_ID, but each still gets its own
            // Tracker object under its own key.
            if (trackerId == TrackerName.KA_TRACKER) {
                t = analytics.newTracker(R.xml.ka_tracker);
            } else if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(PROPERTY_ID);
            }
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
	  }
	
	
	  synchronized public Tracker setTrackerScreen(TrackerName trackerId, String screenName) {

        // Returns null when getTracker has not yet created a tracker for this name; this method
        // never creates one.
        Tracker tracker = null;
		if (mTrackers.containsKey(trackerId)) {
            tracker = mTrackers.get(trackerId);
            tracker.setScreenName(screenName);
            mTrackers.put(trackerId, tracker);
		}

		return tracker;
	  }
	
	  
 }
