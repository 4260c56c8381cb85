/*
 * Shows the privacy agreement screen without a title bar and returns the user's choice to the
 * activity that started it: accept sets RESULT_OK, refuse sets RESULT_CANCELED, and both finish. A
 * screen view goes to the analytics tracker on each resume. The remote registration service is
 * bound in onCreate and onResume and unbound in onPause and onDestroy through one lazily created
 * connection.
 */
package net.valvafen.rttraffic16.logic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;

public class GlobPrivacy extends Activity
{
    private static final String TAG = "Privacy";

    private ConnectionManager mRemoteConnection;

    /**
     * The same instance must reach both bindService and unbindService, so it is created once and
     * reused.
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

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the view
        setContentView(R.layout.glob_privacy);

        // Get tracker.
        ((GlobApp) this.getApplication()).getTracker(GlobApp.TrackerName.APP_TRACKER);
        ((GlobApp) this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Glob Agreements Screen");

        // Declare set of bound services to come
        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // onPause has normally already unbound this connection, and a second unbind throws, so the
        // exception is ignored.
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

        // Paired with the rebind in onResume.
        getBaseContext().unbindService(getConnectionManager());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), Context.BIND_AUTO_CREATE);

        // Get tracker.
        Tracker GlobTracker = ((GlobApp) GlobPrivacy.this.getApplication()).setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Glob Agreements Screen");

        // Sends the screen-view hit only when setTrackerScreen returned a tracker; otherwise an
        // error is logged.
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
     * Takes a View so the layout can wire it as a click handler; the caller reads RESULT_OK in its
     * activity result.
     */
    public void onAcceptPrivacy(View view)
    {
        // return value positive for accept
        setResult(RESULT_OK);

        // close window
        finish();
    }

    /**
     * RESULT_CANCELED is also an activity's default result, so leaving with Back reports the same
     * as refusing.
     */
    public void onRefusePrivacy(View view)
    {
        // return value canceled for refuse
        setResult(RESULT_CANCELED);

        // close window
        finish();
    }

    /**
     * Empty callbacks: the binder is never used, and the binding only keeps the service created
     * while bound.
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
