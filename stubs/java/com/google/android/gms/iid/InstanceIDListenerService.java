// Stand-in for Google Play services' instance ID listener service (not served by any registry): each start intent means the token must be refreshed.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Starting the service (with any intent) calls onTokenRefresh once. */
public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            onTokenRefresh();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
