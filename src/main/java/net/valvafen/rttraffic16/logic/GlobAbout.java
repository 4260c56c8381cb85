/*
 * Shows the about screen: it reads the installed package's version name and code into a text view,
 * and reports a screen view to the app's analytics tracker on each resume. It binds the remote
 * registration service in onCreate and onResume and unbinds it in onPause and onDestroy, always
 * through one lazily created connection object.
 */
package net.valvafen.rttraffic16.logic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;

public class GlobAbout extends Activity
{
    private static final String TAG = "Privacy";

    private ConnectionManager mRemoteConnection;

    /**
     * Lazily creates one connection and reuses it, because unbindService must receive the same
     * ServiceConnection instance that was passed to bindService.
     */
    private ConnectionManager getConnectionManager()
    {
        if (mRemoteConnection == null)
        {
            mRemoteConnection = new ConnectionManager();
        }

        return mRemoteConnection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // call the super implementation
        super.onCreate(savedInstanceState);

        // set the view
        setContentView(R.layout.glob_about);

        // get the versioning information and set it
        String VersionName;

        try
        {
            ComponentName comp = new ComponentName(getBaseContext(), getPackageName());
            // The ComponentName only supplies the package name back; flags 0 request just the
            // basic package info.
            PackageInfo pinfo = getBaseContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);

            VersionName = pinfo.versionName;

            // Example: versionName "1.2" with versionCode 12 gives "1.2 (12)", shown as "Version
            // 1.2 (12)".
            VersionName += " (" + pinfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException ne)
        {
            // Only a missing package is handled here; the text then reads "Version Unknown".
            VersionName = "Unknown";
        }

        TextView VersionText = (TextView) findViewById(R.id.about_version);
        VersionText.setText("Version " + VersionName);

        // Get tracker.
        ((GlobApp) this.getApplication()).getTracker(GlobApp.TrackerName.APP_TRACKER);
        ((GlobApp) this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Glob About Screen");

        // Declare set of bound services to come
        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // onPause has normally already unbound this connection, and unbinding one that is not
        // registered throws, so any exception is swallowed here.
        try
        {
            getBaseContext().unbindService(getConnectionManager());
        }
        catch (Exception ex)
        {

        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with the rebind in onResume, so the service is held only while the activity is in
        // the foreground.
        getBaseContext().unbindService(getConnectionManager());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), Context.BIND_AUTO_CREATE);

        // Get tracker.
        Tracker GlobTracker = ((GlobApp) GlobAbout.this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Glob About Screen");

        // setTrackerScreen can come back null; a screen-view hit is sent only when a tracker
        // exists, otherwise an error is logged.
        if (GlobTracker != null)
        {
            // Send a screen view.
            GlobTracker.send(new HitBuilders.AppViewBuilder().build());
        }
        else
        {
            Log.e(TAG, "Error init tracker");
        }
    }

    /**
     * Both callbacks are empty, so the returned binder is never used; the binding's only effect is
     * that BIND_AUTO_CREATE creates the service and keeps it while bound.
     */
    private class ConnectionManager implements ServiceConnection
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        }

        public void onServiceDisconnected(ComponentName className)
        {
        }
    }
}
