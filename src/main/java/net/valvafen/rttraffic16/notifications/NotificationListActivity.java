package net.valvafen.rttraffic16.notifications;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.SupportMapFragment;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;

/**
 * An activity representing a list of notifications. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link net.valvafen.rttraffic16.notifications.NotificationDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The list of notifications is a
 * {@link net.valvafen.rttraffic16.notifications.NotificationListFragment} and
 * notification details are contained in a
 * {@link net.valvafen.rttraffic16.notifications.NotificationDetailFragment}.
 */
public class NotificationListActivity extends FragmentActivity implements
        NotificationListFragment.Callbacks, Constants {
    private static final String TAG = "NotifList";
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
     */
    private boolean mTwoPane;
    private ConnectionManager mRemoteConnection;

    private ConnectionManager getConnectionManager() {
        if (mRemoteConnection == null) {
            mRemoteConnection = new ConnectionManager();
        }

        return mRemoteConnection;
    }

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

        ((GlobApp) this.getApplication()).getTracker(GlobApp.TrackerName.APP_TRACKER);

        // Analytics tracker
        Tracker GlobTracker = ((GlobApp) this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Notifications List Screen");
        if (GlobTracker != null) {
            // Send a screen view.
            GlobTracker.send(new HitBuilders.AppViewBuilder().build());
        } else {
            Log.e(TAG, "Error init tracker");
        }

        // A window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_notification_list);

        if (findViewById(R.id.notification_detail_container) != null) {
            // The detail container view is only present in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((NotificationListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.notification_list))
                    .setActivateOnItemClick(true);
        }

        // The same connection object is reused here so that onPause and onDestroy unbind the
        // instance that was bound.
        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), BIND_AUTO_CREATE);

        // The fragment in the detail container is refreshed if it is a list fragment. Otherwise
        // the notification_list fragment is refreshed, and any failure there, including a missing
        // fragment, is ignored.
        Fragment DetailFragment = getSupportFragmentManager().findFragmentById(R.id.notification_detail_container);
        NotificationListFragment NotifListFragment = DetailFragment instanceof NotificationListFragment ? (NotificationListFragment) DetailFragment : null;
        if (NotifListFragment != null)
            NotifListFragment.RefreshNotifications();
        else {
            try {
                NotificationListFragment listFragment = (NotificationListFragment) getSupportFragmentManager().findFragmentById(R.id.notification_list);
                listFragment.RefreshNotifications();
            } catch (Exception e) { }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics tracker
        Tracker GlobTracker = ((GlobApp) this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Notifications List Screen");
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
            getBaseContext().unbindService(getConnectionManager());
        } catch (Exception e) {
            // Service not bound
        }
        super.onDestroy();
    }

    /**
     * Callback method from {@link net.valvafen.rttraffic16.notifications.NotificationListFragment.Callbacks} indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        // Items with an empty id have no details, so selecting one does nothing.
        if (id.equals("")) {
            return;
        }

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by adding or replacing the detail fragment using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", id);
            NotificationDetailFragment fragment = new NotificationDetailFragment();
            fragment.setArguments(arguments);
            // The map fragment is removed in its own transaction before the detail is shown. A
            // failed lookup or cast is ignored so the detail still appears.
            try {
                // Remove map fragment if exist
                SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.notification_map));
                if (mapFragment != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(getSupportFragmentManager().findFragmentById(R.id.notification_map))
                            .commit();
                }
            } catch (Exception e) { }

            // The replace drops whatever detail fragment the container held before.
            getSupportFragmentManager().beginTransaction().replace(R.id.notification_detail_container, fragment).commit();

        } else {
            // In single-pane mode, simply start the detail activity for the selected item ID.
            Intent detailIntent = new Intent(this, NotificationDetailActivity.class);
            // The extra key must match the "item_id" that NotificationDetailActivity reads.
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
    }
}
