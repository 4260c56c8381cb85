/*
 * Registers this install for push messages and reports it to a server. Each intent fetches an
 * instance-ID token for the configured sender and reads the advertising ID, which is replaced by
 * null when limit-ad-tracking is on. It then stamps the launch time in "GlobSettings" and posts a
 * comma-joined device record over XML-RPC on a worker thread. Finally it subscribes the token to
 * topics. The "sentTokenToServer" flag in the default preferences is cleared before the send and
 * set true only by the XML-RPC callback, which runs on the main looper. An exception in the
 * sequence makes the outer catch clear the flag.
 */
package net.valvafen.rttraffic16.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCClient;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCException;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCFault;

import org.apache.http.conn.HttpHostConnectException;

public class GlobGcmRegistrationIntentService extends IntentService implements Constants {
    private static final String TAG = "GlobRegIntentService";

    /**
     * Built once when the class loads, so the second topic is the default locale at that moment in
     * language_country form, such as "fr_FR". It stays fixed even if the user later changes
     * locale.
     */
    private static final String[] TOPICS = {"global", Locale.getDefault().toString()};

    /**
     * Switched to MODE_MULTI_PROCESS in onHandleIntent on API 11 and later, so the "GlobSettings"
     * file is re-read across processes rather than served from one process's cache.
     */
    private int PreferenceMode = Context.MODE_PRIVATE;
    /**
     * Starts as "unknown", which is the sentinel that triggers the Android ID fallback in
     * sendRegistrationToServer.
     */
    private String SimSer = "unknown";
    private TelephonyManager tm;

    private XMLRPCClient client;
    private URI uri;

    public GlobGcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PreferenceMode = Context.MODE_MULTI_PROCESS;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = "";
        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            // A failure here throws before anything is sent or subscribed, jumping to the outer
            // catch.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            // Get AAID
            String advertId = null;
            // This try is nested so that an advertising-ID failure does not abort registration.
            // advertId stays null and later appears in the payload as the text "null".
            try {
                advertId = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                if(AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).isLimitAdTrackingEnabled())
                {
                    advertId=null;
                    // User don't want to be tracked !!! so we send null to server
                }
            } catch (Exception e) {
                Log.e(TAG, "getAAID error: " + e.getMessage());
            }

            // On enregistre la date du lancement
            SharedPreferences PlaystorePref = getSharedPreferences("GlobSettings", PreferenceMode);
            SharedPreferences.Editor LastLaunchEditor = PlaystorePref.edit();
            LastLaunchEditor.putLong("LastLaunchDate", System.currentTimeMillis());
            // apply() exists only from API 9 (GINGERBREAD); older releases fall back to the
            // blocking commit().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                LastLaunchEditor.commit();
            } else {
                LastLaunchEditor.apply();
            }

            // Not sent until the server call succeeds (its callback records it).
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            // This returns as soon as the worker thread starts, so topic subscription proceeds
            // without waiting for the server reply.
            sendRegistrationToServer(token, advertId);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Remember that the token has not been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * Persist registration to third-party servers.
     *
     * @param token The new token.
     * @param AAID The advertising id, or null.
     */
    private void sendRegistrationToServer(String token, String AAID) {
        // Stays "-1" when no TelephonyManager is available or when reading the operator name
        // throws.
        String CarrierCode = "-1";

        //Requis pour générer un identifiant unique
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                CarrierCode = tm.getNetworkOperatorName();
            } catch (Exception e) {
            }

            // Identifier fallback order: SIM serial, then device ID, then "unknown". An "unknown"
            // or empty result is replaced below by the Android ID.
            SimSer = tm.getSimSerialNumber();
            if (SimSer == null) {
                SimSer = tm.getDeviceId();
                if (SimSer == null) SimSer = "unknown"; //cas d'échec sur tous les supports
            }
        }

        // Sans identifiant, on se rabat sur l'Android ID
        if (SimSer.equals("unknown") || SimSer.equals("")) {
            Log.i(TAG, "VIP Number forced with Android ID: " + Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            SimSer = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }


		uri = URI.create("https://rpc-host.example:443/xmlrpc-2.0/trafficrpc/server.php");
        // A new client is built on every registration, and the worker thread uses it through
        // XMLRPCMethod.
        client = new XMLRPCClient(uri, true);

        // On envoie notre identifiant au serveur
        XMLRPCMethod method = new XMLRPCMethod("rttraffic.setGCMid", new XMLRPCMethodCallback() {
            @Override
            public void callFinished(Object result) {
                // Runs on the main thread and only once callEx returned without throwing. The flag
                // below is set true whatever text the server returned.
                String ResultString = "";

                if (result.toString().trim() != "") {
                    ResultString = result.toString().trim();
                }

                Log.i(TAG, "setGCMid Result: " + ResultString);

                // Remember that the generated token has been sent to the server.
                PreferenceManager.getDefaultSharedPreferences(GlobGcmRegistrationIntentService.this).edit().putBoolean("sentTokenToServer", true).apply();
            }
        }, client);
        Log.i(TAG, "sendRegistrationToServer ssn: " + SimSer + " AAID: " + AAID);
        // A single string parameter with nine comma-separated fields: identifier, token, AAID,
        // "Android", manufacturer, model, SDK level, display language and carrier. With no
        // advertising ID and no operator the result looks like
        // "<id>,<token>,null,Android,<maker>,<model>,23,English,-1".
        Object[] params = {SimSer + "," + token + "," + AAID
                + "," + "Android," + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.SDK_INT + ","
                + Locale.getDefault().getDisplayLanguage() + "," + CarrierCode};
        // Stores params and starts the thread. A Thread can be started once only, so each
        // XMLRPCMethod serves a single call.
        method.call(params);


    }


    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant,
     * and to the topic of the network country, when there is one.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Subscribes the TOPICS entries in order, then the network country. An IOException from
        // any subscribe skips the remaining topics and propagates to onHandleIntent's catch.
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Gives a lowercase ISO country code such as "fr". It is empty when no network is
        // registered, and in that case no country topic is added.
        String countryCodeValue = tm.getNetworkCountryIso();

        if (!TextUtils.isEmpty(countryCodeValue)) {
            pubSub.subscribe(token, "/topics/" + countryCodeValue, null);
        }
    }

    public void getIdThread() {


    }



	/** Calls an XML-RPC method, using threading to make an asynchronous request. */
    class XMLRPCMethod extends Thread {
        private String method;
        private Object[] params;
        /**
         * Bound to the main looper at construction, so the callback and the error logging run on
         * the UI thread instead of this worker.
         */
        private Handler handler;
        private XMLRPCMethodCallback callBack;
        private XMLRPCClient MyClient;


        public XMLRPCMethod(String method, XMLRPCMethodCallback callBack, XMLRPCClient Client) {
            this.method = method;
            this.callBack = callBack;
            this.MyClient = Client;
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Sends the request with null params.
         */
        public void call() {
            call(null);
        }

        public void call(Object[] params) {
            this.params = params;
            start();
        }

        @Override
        public void run() {
            try {

                long startTime = 0, endTime =0, totalTime=0;
                startTime = System.currentTimeMillis();

                // Blocks this worker for the whole network round trip.
                final Object result = MyClient.callEx(method, params);

                endTime = System.currentTimeMillis();
                totalTime = endTime-startTime;


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.callFinished(result);
                    }
                });
            } catch (final XMLRPCFault e) {

                // On a fault the callback never runs, so sentTokenToServer stays false.
                ErrorRetry(method);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Fault message: " + e.getFaultString() + "\nFault code: " + e.getFaultCode(), e);
                    }
                });
            } catch (final XMLRPCException e) {

                ErrorRetry(method);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String ErrMsg;
                        Throwable cause = e.getCause();

                        // A host-connect cause is reported as a connectivity message naming the
                        // host of the outer uri field. Other causes log the method name and the
                        // exception message.
                        if (cause instanceof HttpHostConnectException) {
                            ErrMsg = "Cannot connect to " + uri.getHost()
                                    + "\nMake sure you are connected to internet !!!";
                        } else {
                            ErrMsg = "Error XML-RPC (" + method + "): " + e.getMessage();
                        }
                        Log.e(TAG, ErrMsg, e);
                    }
                });
            } catch (final Exception e) {

                // Any other exception is only logged at debug level. No callback runs, so the
                // token flag is left as it was.
                Log.d(TAG, "XMLRPC Exception " + e.getMessage());
            }
        }

        private void ErrorRetry(String method) {
            // Only logs, and only for method names starting with "rttraffic.GetPoints". For
            // "rttraffic.setGCMid" it does nothing.
            if (method.startsWith("rttraffic.GetPoints")) {
                Log.d(TAG, "Impossible to collect hot points. Try again in 30 seconds");
            }
        }
    }

	/** Callback for threaded XML-RPC requests. */
    interface XMLRPCMethodCallback {
        /**
         * Receives the raw value returned by callEx, delivered on the main thread.
         */
        void callFinished(Object result);
    }
}
