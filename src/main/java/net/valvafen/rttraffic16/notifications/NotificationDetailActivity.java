package net.valvafen.rttraffic16.notifications;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;

/**
 * An activity representing a single notifications detail screen.
 * This activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link net.valvafen.rttraffic16.notifications.NotificationListActivity}.
 */
public class NotificationDetailActivity extends ActionBarActivity {
    private static final String TAG = "NotifListDetail";
    private ConnectionManager mRemoteConnection;

    /**
     * The connection is created lazily and reused, so bindService and unbindService always receive
     * the same ServiceConnection instance, which unbinding requires.
     */
    private ConnectionManager getConnectionManager() {
        if (mRemoteConnection == null) {
            mRemoteConnection = new ConnectionManager();
        }

        return mRemoteConnection;
    }

    /**
     * Both callbacks are empty because the binder is never used. Binding with BIND_AUTO_CREATE
     * only keeps the service created while bound.
     */
    private class ConnectionManager implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics tracker
        Tracker GlobTracker = ((GlobApp) this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Notification Detail Screen");
        if (GlobTracker != null) {
            // Send a screen view.
            GlobTracker.send(new HitBuilders.AppViewBuilder().build());
        } else {
            Log.e(TAG, "Error init tracker");
        }

        setContentView(R.layout.activity_notification_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state saved from previous configurations of this activity (e.g. when rotating the screen from portrait to landscape). In this case, the fragment will automatically be re-added to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity using a fragment transaction.
            Bundle arguments = new Bundle();
            // The id is passed through under "item_id", the key NotificationListActivity puts in
            // the launching intent.
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            NotificationDetailFragment fragment = new NotificationDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.notification_detail_container, fragment).commit();
        }

        // This binds here and again in onResume with the same connection object, and onPause
        // unbinds it.
        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics tracker
        Tracker GlobTracker = ((GlobApp) this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Notification Detail Screen");
        if (GlobTracker != null) {
            // Send a screen view.
            GlobTracker.send(new HitBuilders.AppViewBuilder().build());
        } else {
            Log.e(TAG, "Error init tracker");
        }

        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseContext().unbindService(getConnectionManager());
    }

    @Override
    protected void onDestroy() {
        try {
            // The connection may already have been unbound in onPause, and unbindService throws
            // when it is not bound.
            getBaseContext().unbindService(getConnectionManager());
        } catch (Exception e) {
            // Service not bound
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null menu item is handled as an Up press.
        if (item == null) {
            // Use NavUtils to allow users to navigate up one level
            // in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, NotificationListActivity.class));
            return true;
        } else {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                NavUtils.navigateUpTo(this, new Intent(this, NotificationListActivity.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
}
