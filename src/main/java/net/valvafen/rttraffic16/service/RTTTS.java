/*
 * Runs as a background Android service that speaks announcements requested by broadcast intents,
 * using the platform TextToSpeech engine. Creating the service starts engine initialisation.
 * onInit then picks a language and, only on success, registers IncomingReceiver for the SAY_EVENT
 * and REFRESH_CACHE actions. The receiver snapshots the audio routing with getAudioConfig and
 * speaks either free text (SaySentence) or a phrase built from an alert type, speed and unit
 * (sayAlert), optionally forcing the loudspeaker. onUtteranceCompleted restores that routing when
 * the utterance tagged "End of say" finishes. WAV files named after the exact phrase text in the
 * external TTS folder act as a cache that addSpeech substitutes for live synthesis, and the
 * RefreshCache thread regenerates them.
 */
package net.valvafen.rttraffic16.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;

/**
 * The service is its own OnInitListener and OnUtteranceCompletedListener, so both the engine's
 * init result and its utterance completions arrive in this class.
 */
public class RTTTS extends Service implements Constants, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private final String TAG = "TTSService";
    /**
     * Set true only in the success branch of onInit, and it gates every say and refresh request.
     * The IS_AVAILABLE reply reports it together with TTS_AVAILABLE_REASON, which stays empty on
     * success and otherwise holds "error" or a localized resource text.
     */
    private boolean TTS_AVAILABLE = false;
    private String TTS_AVAILABLE_REASON = "";
    private boolean isSpeakerForced = false;
    private SharedPreferences sharedPref;
    /**
     * Starts as OFFHOOK, is overwritten with the real state in onCreate, and is then kept current
     * by mPhoneListener.
     */
    private int CallState = TelephonyManager.CALL_STATE_OFFHOOK;
    private TextToSpeech mTts;
    private TelephonyManager tm;
    private AudioManager mAudioManager;
    /**
     * Snapshot of the AudioManager routing taken by getAudioConfig just before each say request.
     * restoreAudioConfig and the "End of say" branch of onUtteranceCompleted read it back after
     * speech ends.
     */
    private boolean wasA2dpOn = false;
    private boolean wasSCOOn = false;
    private int wasInMode;
    private boolean wasSpeakerOn = false;
    private boolean wasWiredHeadsetOn = false;
    /**
     * QUEUE_ADD makes a new announcement wait behind the one being spoken instead of cutting it
     * off.
     */
    private int QueueMode = TextToSpeech.QUEUE_ADD;
    /**
     * onCreate replaces this with MODE_MULTI_PROCESS on Honeycomb and later, so each
     * getSharedPreferences call rereads values written by other processes.
     */
    private int PreferenceMode = Context.MODE_PRIVATE;

    /**
     * A single receiver instance is registered under several filters in onInit, so the one
     * unregisterReceiver call in onDestroy removes all of them.
     */
    private IncomingReceiver IncomingEvent = new IncomingReceiver();

    private boolean PhoneIsIdle;
    /**
     * Renders every fixed phrase to a WAV file whose name is the phrase text itself, so
     * SaySentence and sayAlert can find a cached file by building the same string. The loop makes
     * 15 speeds × 4 combinations = 60 files, and 13 standalone phrases follow, giving 73 files in
     * all.
     */
    private Thread RefreshCache = new Thread() {
        public void run() {
            try {
                File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS");
                sdDir.mkdirs();
            } catch (Exception ignored) {
            }
            String destFileNameRoot = Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS/";
            HashMap<String, String> myHashRender = new HashMap<>();
            // Example: i = 50 produces "<speed_cam> <speed_limit> 50 <mi_h>", the same text
            // sayAlert builds for type 5 with speed 50 and unit "MI", so that alert plays from
            // this file.
            for (int i = 10; i <= 150; i = i + 10) {
                String CacheString = getResources().getText(R.string.tts_speed_cam).toString() + " " + getResources().getText(R.string.tts_speed_limit).toString() + " " + i + " " + getResources().getText(R.string.tts_mi_h).toString();
                mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
                CacheString = getResources().getText(R.string.tts_speed_cam).toString() + " " + getResources().getText(R.string.tts_speed_limit).toString() + " " + i + " " + getResources().getText(R.string.tts_km_h).toString();
                mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
                CacheString = getResources().getText(R.string.tts_segment).toString() + " " + getResources().getText(R.string.tts_speed_limit).toString() + " " + i + " " + getResources().getText(R.string.tts_mi_h).toString();
                mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
                CacheString = getResources().getText(R.string.tts_segment).toString() + " " + getResources().getText(R.string.tts_speed_limit).toString() + " " + i + " " + getResources().getText(R.string.tts_km_h).toString();
                mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            }
            String CacheString = getResources().getText(R.string.tts_speed_trap).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_accident).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_over_speed).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_over_avg_speed).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_accident_notified).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_accident_other_notified).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_speedtrap_notified).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_speedtrap_other_notified).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_unknown_command).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_start_talking).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_impossible_command).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            CacheString = getResources().getText(R.string.tts_confirm_alert).toString();
            mTts.synthesizeToFile(CacheString, myHashRender, destFileNameRoot + CacheString + ".wav");
            // Only the last file carries the utterance id "End of cache", so onUtteranceCompleted
            // broadcasts REFRESH_DONE once the final file is done. If this call returns ERROR, no
            // completion will come, so REFRESH_DONE is broadcast here instead.
            HashMap<String, String> myHashEndOfCache = new HashMap<>();
            CacheString = getResources().getText(R.string.tts_traffic_light).toString();
            myHashEndOfCache.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "End of cache");
            if (mTts.synthesizeToFile(CacheString, myHashEndOfCache, destFileNameRoot + CacheString + ".wav") == TextToSpeech.ERROR) {
                Intent i = new Intent();
                i.setAction("net.valvafen.rttraffic16.tts.REFRESH_DONE");
                getBaseContext().sendBroadcast(i);
            }
            this.interrupt();
        }
    };
    /**
     * Records every call-state change. PhoneIsIdle is true only for CALL_STATE_IDLE, and it falls
     * back to true if handling the change throws.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                CallState = state;
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    PhoneIsIdle = true;
                    Log.d(TAG, "Phone is idle (" + state + ")");
                } else {
                    PhoneIsIdle = false;
                    Log.d(TAG, "Phone is busy (" + state + ")");
                }
            } catch (Exception e) {
                PhoneIsIdle = true;
                Log.d(TAG, "Exception on call state change" + e.toString());
            }
        }
    };

    /**
     * Every completion first calls restoreAudioConfig, then branches on the utterance id. "End of
     * cache" ends a refresh, and "End of say" ends a spoken request.
     */
    @Override
    public void onUtteranceCompleted(String uttId) {
        restoreAudioConfig();
        if (uttId.equals("End of cache")) {
            Log.i(TAG, "End of cache refresh");
            Intent i = new Intent();
            i.setAction("net.valvafen.rttraffic16.tts.REFRESH_DONE");
            getBaseContext().sendBroadcast(i);
        } else if (uttId.equals("End of say")) {
            // The force_speaker preference is read again here, so the extra A2DP, SCO,
            // speakerphone and mode restore happens only if forcing is still on and the
            // audio-settings permission is still granted.
            sharedPref = getSharedPreferences("GlobSettings", PreferenceMode);
            isSpeakerForced = sharedPref.getBoolean("force_speaker", false);
            if (isSpeakerForced && canAccessAudioSettings()) {
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.setBluetoothA2dpOn(wasA2dpOn);
                mAudioManager.setBluetoothScoOn(wasSCOOn);
                mAudioManager.setSpeakerphoneOn(wasSpeakerOn);
                mAudioManager.setMode(wasInMode);
            }
            Log.i(TAG, "End of say something");
        } else {
            Log.d(TAG, "Utterance " + uttId);
        }
    }

    // Implements TextToSpeech.OnInitListener.
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        registerReceiver(IncomingEvent, new IntentFilter("net.valvafen.rttraffic16.tts.IS_AVAILABLE"));
        // The IS_AVAILABLE filter above is registered before the status check and without a
        // permission, so status queries are answered even when initialisation failed.
        if (status == TextToSpeech.SUCCESS) {
            // If the default locale lacks data or is unsupported, the code switches to US. result
            // is not taken from that branch, because the whitelist check below calls setLanguage
            // again and overwrites it in both of its branches.
            Locale SelectedLocale = Locale.getDefault();
            int res = mTts.isLanguageAvailable(SelectedLocale);
            int result = TextToSpeech.LANG_MISSING_DATA;
            try {
                if ((res == TextToSpeech.LANG_MISSING_DATA) || (res == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    mTts.setLanguage(Locale.US);
                    SelectedLocale = Locale.US;
                    Log.i(TAG, "Language is " + SelectedLocale + " is not available force to US. Cause is " + res);
                } else {
                    result = mTts.setLanguage(Locale.getDefault());
                }
            } catch (Exception e) {
                try {
                    result = mTts.setLanguage(Locale.US);
                    SelectedLocale = Locale.US;
                } catch (Exception ex) {
                    Log.e(TAG, "Could not initialize TextToSpeech.");
                    Intent i = new Intent();
                    i.setAction("com.glob.extension.TTS");
                    i.putExtra("Allowed", "Could not initialize TextToSpeech");
                    getBaseContext().sendBroadcast(i);
                    TTS_AVAILABLE_REASON = "error";
                    return;
                }
            }
            mTts.setOnUtteranceCompletedListener(this);
            Log.i(TAG, "Language is " + SelectedLocale);
            // Locale.equals compares language, country and variant, so only exact pairs stay. For
            // example, fr_FR matches Locale.FRANCE and is kept, while a supported ja_JP or en_AU
            // falls to the first branch and is replaced by UK.
            if ((!SelectedLocale.equals(Locale.US)) && (!SelectedLocale.equals(Locale.UK)) && (!SelectedLocale.equals(Locale.FRANCE)) && (!SelectedLocale.equals(Locale.CANADA_FRENCH)) && (!SelectedLocale.equals(Locale.ITALY)) && (!SelectedLocale.equals(Locale.GERMANY)) && (!SelectedLocale.toString().equals("fr_BE")) && (!SelectedLocale.toString().equals("fr_CH")) && (!SelectedLocale.toString().equals("it_IT")) && (!SelectedLocale.toString().equals("es_ES")) && (!SelectedLocale.toString().equals("fr_CA")) && (!SelectedLocale.toString().equals("pt_PT")) && (!SelectedLocale.toString().equals("pt_BR")) && (!SelectedLocale.toString().equals("de_DE"))) {
                Log.i(TAG, "Try to force Language to English.");
                try {
                    result = mTts.setLanguage(Locale.UK);
                } catch (Exception ex) {
                    Log.e(TAG, "Impossible to force Language to English.");
                }
            } else {
                try {
                    result = mTts.setLanguage(SelectedLocale);
                } catch (Exception ex) {
                    Log.e(TAG, "Impossible to force Language to Default Language.");
                }
            }
            // Only the last setLanguage result decides availability. Any value other than the two
            // negative codes, such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, counts as success.
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Log.e(TAG, "Language data missing.");
                Intent i = new Intent();
                i.setAction("com.glob.extension.TTS");
                i.putExtra("Allowed", "Language missing");
                getBaseContext().sendBroadcast(i);
                TTS_AVAILABLE_REASON = getResources().getText(R.string.tts_data_missing).toString();
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Language is not available.");
                Intent i = new Intent();
                i.setAction("com.glob.extension.TTS");
                i.putExtra("Allowed", "Language not available");
                getBaseContext().sendBroadcast(i);
                TTS_AVAILABLE_REASON = getResources().getText(R.string.tts_language_missing).toString();
            } else {
                TTS_AVAILABLE = true;
                // SAY_EVENT and REFRESH_CACHE are accepted only after a successful init, and only
                // from senders holding the custom TTS permission.
                registerReceiver(IncomingEvent, new IntentFilter("net.valvafen.rttraffic16.tts.SAY_EVENT"), "net.valvafen.rttraffic16.permission.TTS", null);
                registerReceiver(IncomingEvent, new IntentFilter("net.valvafen.rttraffic16.tts.REFRESH_CACHE"), "net.valvafen.rttraffic16.permission.TTS", null);
                // The "Allowed" extra is "yes" on success. Each failure path sends a short reason
                // text on the same action instead.
                Intent i = new Intent();
                i.setAction("com.glob.extension.TTS");
                i.putExtra("Allowed", "yes");
                getBaseContext().sendBroadcast(i);
                Log.i(TAG, "Glob TTS available");
            }
        } else {
            // Reached when the engine reports ERROR to onInit. Only the unprotected IS_AVAILABLE
            // filter stays registered.
            Log.e(TAG, "Could not initialize TextToSpeech.");
            Intent i = new Intent();
            i.setAction("com.glob.extension.TTS");
            i.putExtra("Allowed", "Could not initialize TextToSpeech");
            getBaseContext().sendBroadcast(i);
            TTS_AVAILABLE_REASON = "error";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Glob TTS Service Created");
        // The constructor starts initialisation asynchronously and onInit is called later, so no
        // say request can be handled until that callback has registered the receivers.
        mTts = new TextToSpeech(this, this);
        try {
            File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS");
            sdDir.mkdirs();
        } catch (Exception ignored) {
        }
        // A .nomedia file keeps Android's media scanner from listing the cached WAV files as user
        // media.
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS/.nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception ignored) {
            }
        }
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The current state is read once here because the listener only reports later changes.
        CallState = tm.getCallState();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int AndroidLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
        PreferenceMode = Context.MODE_PRIVATE;
        if (AndroidLevel >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            PreferenceMode = Context.MODE_MULTI_PROCESS;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown mTts!
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens if onInit never ran, so the call is wrapped.
            this.unregisterReceiver(IncomingEvent);
        } catch (Exception ignored) {
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        Log.i(TAG, "Glob TTS Service Stopped");
        // Ends this whole process right after the engine is shut down.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * Speaks arbitrary text on STREAM_MUSIC. When force_speaker is set and permission is held, a
     * wired headset or A2DP link is bypassed by switching to MODE_IN_CALL with the speakerphone
     * on, and otherwise normal mode with the speakerphone is used. Unlike sayAlert, the stream
     * stays STREAM_MUSIC here.
     */
    private void SaySentence(String Sentence) {
        sharedPref = getSharedPreferences("GlobSettings", PreferenceMode);
        isSpeakerForced = sharedPref.getBoolean("force_speaker", false);
        int AudioOutput = AudioManager.STREAM_MUSIC;
        if (isSpeakerForced && canAccessAudioSettings()) {
            try {
                // Route the output to the loudspeaker
                if ((mAudioManager.isWiredHeadsetOn()) || (mAudioManager.isBluetoothA2dpOn())) {
                    mAudioManager.setWiredHeadsetOn(false);
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mAudioManager.setSpeakerphoneOn(true);
                } else {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setSpeakerphoneOn(true);
                }

                // Calls the hidden AudioSystem.setForceUse by reflection. Any failure here or in
                // the routing above is swallowed, so speech still goes out on the current route.
                Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
                setForceUse.invoke(null, 1, 1);
            } catch (Exception ignored) {
            }
        }
        try {
            File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS");
            sdDir.mkdirs();
        } catch (Exception ignored) {
        }
        String destFileNameRoot = Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS/";

        // The "End of say" id makes onUtteranceCompleted restore the audio snapshot after this
        // utterance.
        HashMap<String, String> myHashAlarm = new HashMap<>();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioOutput));
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "End of say");
        // An empty sentence speaks nothing, so no completion arrives and the routing changed above
        // is not restored by the callback.
        if (!Sentence.equals("")) {
            // Verify if file exists in cache
            File f = new File(destFileNameRoot + Sentence + ".wav");
            // The canonical-path check keeps a sentence containing "../" from mapping a file
            // outside the cache folder. Such a sentence is still synthesized live by speak.
            if (f.exists() && isInsideFolder(f, destFileNameRoot)) {
                // On M and later the File overload of addSpeech is used, and older levels pass the
                // path string.
                if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M) {
                    mTts.addSpeech(Sentence, f);
                } else {
                    mTts.addSpeech(Sentence, destFileNameRoot + Sentence + ".wav");
                }
            }
            mTts.speak(Sentence, QueueMode, myHashAlarm);
        }
    }

    /**
     * Maps AlertType to a phrase: 1 speed trap; 2, 7 and 8 accident; 3 traffic light; 4 segment; 5
     * speed camera; 6 over speed; 9 tractor. Any other value leaves the message empty and nothing
     * is spoken. Only types 4 and 5 append a speed limit.
     */
    private void sayAlert(int AlertDistance, int AlertSpeed, String SpeedUnit, int AlertType) {
        sharedPref = getSharedPreferences("GlobSettings", PreferenceMode);
        isSpeakerForced = sharedPref.getBoolean("force_speaker", false);
        int AudioOutput = AudioManager.STREAM_MUSIC;
        if (isSpeakerForced && canAccessAudioSettings()) {
            // Forcing the speaker also moves the utterance onto the voice-call stream.
            AudioOutput = AudioManager.STREAM_VOICE_CALL;
            try {
                // Route the output to the loudspeaker
                if ((mAudioManager.isWiredHeadsetOn()) || (mAudioManager.isBluetoothA2dpOn())) {
                    mAudioManager.setWiredHeadsetOn(false);
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mAudioManager.setSpeakerphoneOn(true);
                } else {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setSpeakerphoneOn(true);
                }

                Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
                setForceUse.invoke(null, 1, 1);
            } catch (Exception ignored) {
            }
        }
        try {
            File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS");
            sdDir.mkdirs();
        } catch (Exception ignored) {
        }
        String destFileNameRoot = Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS/";

        HashMap<String, String> myHashAlarm = new HashMap<>();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioOutput));
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "End of say");

        String AlertMessage = "";
        if (AlertType == 1) {
            AlertMessage = getResources().getText(R.string.tts_speed_trap).toString();
        } else if ((AlertType == 2) || (AlertType == 7) || (AlertType == 8)) {
            AlertMessage = getResources().getText(R.string.tts_accident).toString();
        } else if (AlertType == 3) {
            AlertMessage = getResources().getText(R.string.tts_traffic_light).toString();
        } else if (AlertType == 4) {
            AlertMessage = getResources().getText(R.string.tts_segment).toString();
        } else if (AlertType == 6) {
            AlertMessage = getResources().getText(R.string.tts_over_speed).toString();
        } else if (AlertType == 5) {
            AlertMessage = getResources().getText(R.string.tts_speed_cam).toString();
        } else if (AlertType == 9) {
            AlertMessage = getResources().getText(R.string.tts_tractor).toString();
        }
        String SpeedMessage = getResources().getText(R.string.tts_km_h).toString();
        // The unit comparison ignores case, so "mi" or "Mi" gives miles per hour, and any other
        // value, including an empty one, gives km/h.
        if (SpeedUnit.toUpperCase().equals("MI")) {
            SpeedMessage = getResources().getText(R.string.tts_mi_h).toString();
        }

        Log.d(TAG, AlertMessage);
        if (!AlertMessage.equals("")) {
            try {
                if ((AlertType == 4) || (AlertType == 5)) {
                    String TmpSay;
                    // A speed of 0 says the unknown_speed text, which has no cached file. For
                    // example, type 5, speed 130 and unit "KM" gives "<speed_cam> <speed_limit>
                    // 130 <km_h>", which matches a RefreshCache file, while a speed of 160 is
                    // outside the 10 to 150 range and is synthesized live.
                    if (AlertSpeed == 0) {
                        TmpSay = AlertMessage + " " + getResources().getText(R.string.tts_speed_limit).toString() + " " + getResources().getText(R.string.unknown_speed).toString();
                    } else {
                        TmpSay = AlertMessage + " " + getResources().getText(R.string.tts_speed_limit).toString() + " " + AlertSpeed + " " + SpeedMessage;
                    }

                    // Verify if file exists in cache
                    File f = new File(destFileNameRoot + TmpSay + ".wav");
                    if (f.exists()) {
                        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M) {
                            mTts.addSpeech(TmpSay, f);
                        } else {
                            mTts.addSpeech(TmpSay, destFileNameRoot + TmpSay + ".wav");
                        }
                    }
                    mTts.speak(TmpSay, QueueMode, myHashAlarm);
                } else {
                    // Verify if file exists in cache
                    File f = new File(destFileNameRoot + AlertMessage + ".wav");
                    if (f.exists()) {
                        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M) {
                            mTts.addSpeech(AlertMessage, f);
                        } else {
                            mTts.addSpeech(AlertMessage, destFileNameRoot + AlertMessage + ".wav");
                        }
                    }
                    mTts.speak(AlertMessage, QueueMode, myHashAlarm);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saying speed limit " + e.getMessage());
            }
        }
    }

    /**
     * The local AudioManager shadows the field. Each call overwrites the previous snapshot, so a
     * second request arriving before the first finishes replaces the saved state.
     */
    private void getAudioConfig() {
        final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        wasA2dpOn = mAudioManager.isBluetoothA2dpOn();
        wasSCOOn = mAudioManager.isBluetoothScoOn();
        wasInMode = mAudioManager.getMode();
        wasSpeakerOn = mAudioManager.isSpeakerphoneOn();
        wasWiredHeadsetOn = mAudioManager.isWiredHeadsetOn();
        Log.d(TAG, "wasWiredOn: " + wasWiredHeadsetOn + " : " + mAudioManager.isWiredHeadsetOn() + " wasA2dpOn: " + wasA2dpOn + " wasSCOOn: " + wasSCOOn + " wasInMode: " + wasInMode + " wasSpeakerOn: " + wasSpeakerOn);
    }

    /**
     * Uses the field set in onCreate. SCO is stopped only if it was off before, and A2DP is not
     * touched here.
     */
    private void restoreAudioConfig() {
        mAudioManager.setMode(wasInMode);
        if (!wasSCOOn) {
            mAudioManager.stopBluetoothSco();
        }
        mAudioManager.setSpeakerphoneOn(wasSpeakerOn);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
     * such as "TTSx/a.wav" from matching the base "TTS". An IOException returns false, so the file
     * is not used.
     */
    private boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Speaker forcing in every method depends on this MODIFY_AUDIO_SETTINGS check.
     */
    private boolean canAccessAudioSettings() {
        return (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Rereads the mute preference on each broadcast. While muted or unavailable, say requests are
     * dropped silently, but refresh and status requests still follow their own conditions. The
     * four checks are independent ifs tested in order on the same intent.
     */
    public class IncomingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            sharedPref = getSharedPreferences("GlobSettings", PreferenceMode);
            boolean isMuteEnabled = sharedPref.getBoolean("mute", false);
            if ((intent.getAction().equals("net.valvafen.rttraffic16.tts.SAY_EVENT")) && (intent.hasExtra("SaySentence")) && (TTS_AVAILABLE) && (!isMuteEnabled)) {
                // Say something
                String Sentence = intent.getStringExtra("SaySentence");
                // An empty string is skipped before the audio snapshot is taken. A missing extra
                // cannot reach here because hasExtra was checked.
                if (!Sentence.equals("")) {
                    Log.i(TAG, "'" + Sentence + "' is requested");
                    getAudioConfig();
                    SaySentence(Sentence);
                }
            }
            // With no SaySentence extra, the intent is treated as an alert. AlertDistance,
            // AlertSpeed and AlertType must each be present as decimal strings, because
            // Integer.parseInt throws on null or non-numeric text.
            if ((intent.getAction().equals("net.valvafen.rttraffic16.tts.SAY_EVENT")) && (!intent.hasExtra("SaySentence")) && (TTS_AVAILABLE) && (!isMuteEnabled)) {
                // Say alert
                String AlertDistance = intent.getStringExtra("AlertDistance");
                String AlertSpeed = intent.getStringExtra("AlertSpeed");
                String AlertType = intent.getStringExtra("AlertType");
                String SpeedUnit = intent.getStringExtra("SpeedUnit");
                Log.i(TAG, "Say Something is requested");
                getAudioConfig();
                sayAlert(Integer.parseInt(AlertDistance), Integer.parseInt(AlertSpeed), SpeedUnit, Integer.parseInt(AlertType));
            }
            if (intent.getAction().equals("net.valvafen.rttraffic16.tts.REFRESH_CACHE") && TTS_AVAILABLE) {
                // Refresh Cache
                Log.i(TAG, "Cache refresh is requested");
                Intent i;
                try {
                    // Wrapping the Runnable in a new Thread gives each request a fresh thread,
                    // since one Thread object cannot be started twice. If start throws,
                    // REFRESH_DONE is sent at once so waiting senders still get a reply.
                    new Thread(RefreshCache).start();
                } catch (Exception e) {
                    i = new Intent();
                    i.setAction("net.valvafen.rttraffic16.tts.REFRESH_DONE");
                    getBaseContext().sendBroadcast(i);
                }
            }
            // Replies on the STATUS action with the availability flag and its reason text. This
            // action is the only one answered before or after a failed init.
            if (intent.getAction().equals("net.valvafen.rttraffic16.tts.IS_AVAILABLE")) {
                Intent i = new Intent();
                i.setAction("net.valvafen.rttraffic16.tts.STATUS");
                i.putExtra("Status", TTS_AVAILABLE);
                i.putExtra("Status_Reason", TTS_AVAILABLE_REASON);
                getBaseContext().sendBroadcast(i);
            }
        }
    }
}
