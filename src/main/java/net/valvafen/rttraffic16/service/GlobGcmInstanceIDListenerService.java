package net.valvafen.rttraffic16.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GlobGcmInstanceIDListenerService extends InstanceIDListenerService {
   // Constants
   private static final String TAG = "GlobInstanceIDLS";
   @Override
   public void onTokenRefresh() {
       // Start the registration service to handle the refreshed token.
       Intent intent = new Intent(this, GlobGcmRegistrationIntentService.class);
       startService(intent);
   }
}
