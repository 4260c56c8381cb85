/*
 * Hosts the statistics screens, swapping one of three fragments into a single container from the
 * action-bar menu and updating the title to match. While the activity is in the foreground it
 * keeps a binding to a remote registration service. It opens the binding in onResume and releases
 * it in onPause through one shared connection object. Each creation and each resume also records a
 * screen view through the application's analytics tracker.
 */
package net.valvafen.rttraffic16.stats;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.account.LoginActivity;

public class StatsActivity extends ActionBarActivity {

    /**
     * Created lazily by getConnectionManager. Bind and unbind must receive this same instance for
     * the unbind to match the earlier bind.
     */
    private ConnectionManager mRemoteConnection;

    private static final String TAG = "RTStats";

    /**
     * Manage the connection to the remote service.
     */
    private class ConnectionManager implements ServiceConnection {

        /**
         * Both callbacks are empty, so the binding only holds the service alive with
         * BIND_AUTO_CREATE; nothing reads the binder.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Connect to the service */
        getBaseContext().bindService(
                new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"),
                getConnectionManager(), Context.BIND_AUTO_CREATE);

        // setTrackerScreen hands back the tracker; a null result is only logged and no hit is
        // sent.
        Tracker GlobTracker = ((GlobApp)getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Stats Screen");

        if (GlobTracker != null) {
            GlobTracker.send(new HitBuilders.AppViewBuilder().build());
        }
        else
        {
            Log.e(TAG, "Error init tracker");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* Detach ServiceConnection */
        getBaseContext().unbindService(getConnectionManager());
    }

    @Override
    protected void onDestroy() {
        try {
            // By this point onPause has normally unbound the connection already. Unbinding a
            // connection that is not bound throws IllegalArgumentException, which the catch
            // absorbs.
            getBaseContext().unbindService(getConnectionManager());
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.glubbers_in_world_title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The world-count fragment is the default view, matching the title set just above.
        Fragment fragment = new StatsGlubbersFragment();
        ft.replace(R.id.fragment, fragment);
        ft.commit();

        // Android calls onResume right after onCreate, so a fresh start sends one hit from here
        // and another from onResume.
        Tracker GlobTracker = ((GlobApp)getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Stats Screen");

        if (GlobTracker != null) {
            GlobTracker.send(new HitBuilders.AppViewBuilder().build());
        }
        else
        {
            Log.e(TAG, "Error init tracker");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stats, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the three stats items report the event as consumed; any other item
        // falls back to the base class result.
        boolean processed = true;
        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Handle item selection
        switch (item.getItemId()) {
            // Each case builds a new fragment instance and replaces the container's content, so
            // returning to a view recreates it and its loading from scratch.
            case R.id.glubbers:
                fragment = new StatsGlubbersFragment();
                ft.replace(R.id.fragment, fragment);
                ft.commit();
                getSupportActionBar().setTitle(R.string.glubbers_in_world_title);
                break;
            case R.id.topTen:
                fragment = new StatsTopTenFragment();
                ft.replace(R.id.fragment, fragment);
                ft.commit();
                getSupportActionBar().setTitle(R.string.top_ten_title);
                break;
            case R.id.overview:
                fragment = new StatsOverviewFragment();
                ft.replace(R.id.fragment, fragment);
                ft.commit();
                getSupportActionBar().setTitle(R.string.overview_title);
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Opens the login screen and finishes this activity, so pressing back from login does not
     * return here.
     */
    public void onGotoLogin(View view) {
        Intent loginIntent = new Intent().setClass(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Returns an instance of ConnectionManager
     *
     * @return The ConnectionManager
     */
    private ConnectionManager getConnectionManager() {
        // The first call, made from onResume, creates the instance, and every later call returns
        // that same object.
        if (mRemoteConnection == null) {
            mRemoteConnection = new ConnectionManager();
        }

        return mRemoteConnection;
    }


}
