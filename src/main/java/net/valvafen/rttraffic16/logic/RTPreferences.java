/*
 * Builds and runs the app's settings screen: it inflates the preference XML into the shared
 * "GlobSettings" file, looks up each preference by key, and adds version-, locale- and
 * plugin-dependent entries at runtime. Edits flow back through onSharedPreferenceChanged, which
 * replays a test sound on volume changes, toggles dependent preferences and opens how-to dialogs.
 * Broadcasts link it to the speech component: the screen sends IS_AVAILABLE, REFRESH_CACHE and
 * SAY_EVENT, and the inner receiver handles STATUS, REFRESH_CACHE and REFRESH_DONE to build the
 * voice list and show or dismiss the wait dialog. Lifecycle methods pair registration with
 * unregistration: the change listener in onResume/onPause, the broadcast receiver in
 * onCreate/onDestroy.
 */
package net.valvafen.rttraffic16.logic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;
import java.util.regex.Pattern;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.service.RTWidget;

/**
 * Glob Settings
 */
public class RTPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Constants {

	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	/**
	 * Accepts 1 to 256 letters, digits, "+" or "_" only, so "user_1" fits while "user.1" or
	 * "user-1" do not.
	 */
	public final Pattern LOGIN_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\_\\+]{1,256}");

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must stay distinct so the
	 * activity's cached dialog for one id is never reused for another.
	 */
	private static final int DIALOG_MP3_HOW_TO = 11;
	private static final int DIALOG_OFFLINE = 12;
	private static final int DIALOG_ICONS_HOW_TO = 13;
	private static final int DIALOG_REFRESH_CACHE = 14;

	/**
	 * Message "what" code for the delayed test-sound playback posted from
	 * onSharedPreferenceChanged and handled by mHandler.
	 */
	private static final int PLAY_SOUND = 2521;

	// Preference keys
	public static final String KEY_ABOUT = "pref_about";
	/**
	 * Keys compared in onSharedPreferenceChanged and passed to findPreference; each one looked up
	 * in onCreate must exist in the preference XML with the matching preference type, or the cast
	 * or the later method call fails.
	 */
	public static final String KEY_ALLWAYS_STOP = "allways_stop_hide";
	public static final String KEY_APP_CURSOR = "app_cursor";
	public static final String KEY_APP_LANGUAGE = "app_language";
	public static final String KEY_ARROUND_ME = "arround_me";
	public static final String KEY_AUTO_LAUNCH = "auto_launch";
	public static final String KEY_BIKER_FLASH_COLOR = "biker_flash_color";
	public static final String KEY_BIKER_MODE = "biker_mode";
	public static final String KEY_BRING_TO_FRONT = "bring_to_front";
	public static final String KEY_CLEAR_HISTO = "clear_history";
	public static final String KEY_DAY_NIGHT = "day_night";
	public static final String KEY_DEFAULT_ZOOM = "default_zoom";
	public static final String KEY_DISTANCE_UNIT = "distance_unit";
	public static final String KEY_EMERGENCY_NUMBER = "app_emergency_number";
	public static final String KEY_EXPORT_TRIP = "share_glob_trip_export";
	public static final String KEY_FOLLOW_ME = "follow_me";
	public static final String KEY_FOLLOW_ME_PERCENT = "follow_me_percent";
	public static final String KEY_FORCE_SPEAKER = "force_speaker";
	public static final String KEY_FORCE_VOLUME = "force_volume";
	public static final String KEY_FRENCH_REG = "french_regulation";
	public static final String KEY_GCM_NEWS = "gcm_news";
	public static final String KEY_GENERAL = "pref_general";
	public static final String KEY_GESTURE = "gesture";
	public static final String KEY_GLOB_TRIP_SESSION = "glob_trip_session";
	public static final String KEY_GLOB_TRIP_TIMEOUT = "glob_trip_timeout";
	public static final String KEY_HOME_ADD = "home_address";
	public static final String KEY_INTERNET_LOSS = "internet_loss";
	public static final String KEY_LIGHT_DIST = "traffic_light_dist";
	public static final String KEY_LIVEVIEW_CONTROL = "liveview_control";
	public static final String KEY_MAP_ICONS = "map_icons";
	public static final String KEY_MARKET_PLUGINS = "market_plugins";
	public static final String KEY_MORE = "pref_more";
	public static final String KEY_MUTE = "mute";
	public static final String KEY_MY_NUMBER = "app_my_number";
	public static final String KEY_MY_SIDE = "only_my_side";
	public static final String KEY_NEVER_ENABLE_WIDGET = "never_enable_widget";
	public static final String KEY_NOTIFICATIONS = "pref_notifications";
	public static final String KEY_OFFLINE = "offline_mode";
	public static final String KEY_OVER_SPEED_ALERT = "over_speed_alert";
	public static final String KEY_OVER_SPEED_OFFSET = "over_speed_offset";
	public static final String KEY_POI_CONFIRM = "poi_confirm";
	public static final String KEY_POI_RATE = "poi_rate";
	public static final String KEY_PRIVACY = "privacy";
	public static final String KEY_QUICK_NOTIF = "quick_notif";
	public static final String KEY_QUICK_NOTIF_HIDE_SPEEDUNIT = "quick_notif_hide_speedunit";
	public static final String KEY_QUICK_NOTIF_MAXSPEED = "quick_notif_maxspeed";
	public static final String KEY_QUICK_NOTIF_SPEED = "quick_notif_speed";
	public static final String KEY_REFRESH_CACHE = "refresh_cache";
	public static final String KEY_REFRESH_TILES_FREQ = "refresh_tiles";
	public static final String KEY_REGISTER = "register";
	public static final String KEY_REGISTER_DISTANCE = "user_distance";
	public static final String KEY_REGISTER_HASH = "user_hash";
	public static final String KEY_REGISTER_ID = "user_id";
	public static final String KEY_REGISTER_PASS = "password";
	public static final String KEY_REGISTER_POINTS = "user_points";
	public static final String KEY_REGISTER_SSN = "ssn";
	public static final String KEY_REGISTER_TIME = "user_time";
	public static final String KEY_REMOTE_CONTROL = "remote_control";
	public static final String KEY_SHARE_GLOB_TRIP = "share_glob_trip";
	public static final String KEY_SHOW_ACCIDENTS = "show_accidents";
	public static final String KEY_SHOW_CARACCIDENTS = "show_caraccidents";
	public static final String KEY_SHOW_DISTANCE_OR_SPEED = "distance_or_speed";
	public static final String KEY_SHOW_ECOTAXES = "show_ecotaxes";
	public static final String KEY_SHOW_NOTIFICATION = "display_show_notification";
	public static final String KEY_SHOW_RED_LIGHTS = "show_red_lights";
	public static final String KEY_SHOW_ROADWORKS = "show_roadworks";
	public static final String KEY_SHOW_SATELLITE = "show_satellite";
	public static final String KEY_SHOW_SPEEDCAMS = "show_speedcams";
	public static final String KEY_SHOW_SPEEDTRAPS = "show_speedtraps";
	public static final String KEY_SOUNDS = "pref_alerts_sounds";
	public static final String KEY_SPEED_LIMIT_SOURCE = "speed_limit_source";
	public static final String KEY_SPEED_SOURCE = "speed_source";
	public static final String KEY_TO_NORTH = "to_north";
	public static final String KEY_TRAFFIC_LAYERS = "trafic_layers";
	public static final String KEY_TTS_CATEGORY = "tts_category";
	public static final String KEY_TTS_STATUS = "tts_status";
	public static final String KEY_TTS_TEST = "tts_test";
	public static final String KEY_USE_TILT = "use_tilt";
	public static final String KEY_VIBRATE = "vibrate";
	public static final String KEY_VOICE_TYPE = "voice_type";
	public static final String KEY_VOLUME = "volume_level";
	public static final String KEY_WAKE_UP = "alert_wake_up";
	public static final String KEY_WIDGET_CITY = "widget_city";
	public static final String KEY_WIDGET_MODE = "widget_mode";
	public static final String KEY_WORK_ADD = "work_address";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	// Shared
	private AudioManager mAudioManager;
	/**
	 * Kept so the broadcast receiver can dismiss the refresh wait dialog when REFRESH_DONE
	 * arrives; stays null until DIALOG_REFRESH_CACHE is first shown.
	 */
	private AlertDialog mRefreshCacheDialog;
	private ProgressDialog WaittingDialog;

	// general
	private ListPreference mApplicationCursorsList;
	private ListPreference mApplicationLanguageList;
	private EditTextPreference mEmergencyText;
	private EditTextPreference mMyNumberText;
	private CheckBoxPreference mOnlyMySideCheckBox;
	private CheckBoxPreference mForceSpeakerCheckBox;
	private ListPreference mDistOrSpeedList;
	private ListPreference mDistanceUnit;
	private CheckBoxPreference mInternetLoss;
	private ListPreference mArroundMe;
	private ListPreference mLightDist;
	private ListPreference mRefreshTilesList;
	private CheckBoxPreference mBikerModeCheckBox;
	private CheckBoxPreference mOverSpeedCheckBox;
	private ListPreference mOverSpeedOffset;
	private CheckBoxPreference mOfflineCheckBox;
	private CheckBoxPreference mLowVisibilityCheckBox;
	private ListPreference mTrafficLayers;
	private ListPreference m2d3d;
	private ListPreference mSpeedSource;
	private CheckBoxPreference mFrenchRegCheckBox;
	private Preference mMarketPlugins;
    private ListPreference mAllwaysStop;

	// notification
	private CheckBoxPreference mQuickNotifCheckBox;
	private CheckBoxPreference mPoiRate;
	private CheckBoxPreference mPoiConfirm;
	private CheckBoxPreference mQuickNotifSpeedCheckBox;
	private CheckBoxPreference mQuickNotifMaxSpeedCheckBox;
	private CheckBoxPreference mQuickNotifSpeedUnitCheckBox;
	private CheckBoxPreference mToNorth;
	private CheckBoxPreference mBringToFrontCheckBox;

	// notification
	private CheckBoxPreference mNotificationCheckBox;

	// on wake up
	private CheckBoxPreference mWakeUpCheckBox;
	private PreferenceScreen mAutoLaunchPref;

	// sounds and alerts
	private SeekBarPreference mVolume;
	private ListPreference mMapIcons;
	private ListPreference mVoiceType;
	private ColorDialogPreference mBikerFlashColor;
	private CheckBoxPreference mMuteCheckBox;
	private CheckBoxPreference mVibrateCheckBox;
	private CheckBoxPreference mForceVolumeCheckBox;

	// Others
	private PreferenceScreen mAboutPrefScreen;
	private PreferenceScreen mMorePrefScreen;
	private Preference mClearNavigationHistory;
	private Preference mRefreshCache;
	private Preference mTTSStatus;
	private Preference mTTSTest;
	private ListPreference mWidgetCity;
	private ListPreference mWidgetMode;
	private PreferenceScreen mGenaralPrefScreen;
	private PreferenceScreen mNotificationsPrefScreen;
	private PreferenceScreen mSoundPrefScreen;
	private PreferenceCategory mTTSCategory;
	private EditTextPreference mHomeAdd;
	private EditTextPreference mWorkAdd;
	private RelativeLayout adLayout;
	private WindowManager.LayoutParams adParams;
	private WindowManager adWindowManager;

	// Services
	private ConnectionManager mRemoteConnection;

	/**
	 * One receiver instance is registered for three actions in onCreate and is unregistered once
	 * in onDestroy, which removes all three filters.
	 */
	private IncomingReceiver IncomingEvent = new IncomingReceiver();

	/**
	 * Set from the STATUS broadcast; decides whether the voice list gets a third, speech-engine
	 * entry.
	 */
	private boolean TTS_AVAILABLE = false;
	private String TTS_REASON = "";

	/**
	 * Linear gain for the test sound; 10^(0/20) is 1.0, full scale, until the volume preference
	 * changes and onSharedPreferenceChanged recomputes it from the stored step.
	 */
	private float VOLUME_LEVEL = (float) Math.pow(10, 0 / 20f); 

	private final String TAG = "RTPreferences";

	// Define a Handler instance
	// Needed to delay playing sound
	private Handler mHandler = new Handler() {
		// Runs on the main thread; the only handled message plays the bundled alert sound at the
		// current VOLUME_LEVEL on both channels.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_SOUND:
				// Drops any other queued PLAY_SOUND so that a burst of volume changes ends with a
				// single playback.
				mHandler.removeMessages(PLAY_SOUND);
				try {
					// MediaPlayer.create returns null when the resource cannot be loaded; the
					// NullPointerException from the next call then lands in the catch below.
					MediaPlayer BkgndMp = MediaPlayer.create(getBaseContext(),
							R.raw.other);
					BkgndMp.setVolume(VOLUME_LEVEL, VOLUME_LEVEL);
					BkgndMp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							player.start();
						}
					});
					// Each playback makes a new player, and the completion listener releases it so
					// players do not pile up after repeated volume changes.
					BkgndMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
				} catch (Exception e) {
					// Any failure to build or start the player is only logged; the settings screen
					// keeps working without the sound.
					Log
							.e("RTPreferences",
									"Impossible to play alert even from internal ressource !!! ????");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Service connection for remote registration service
	 */
	private ConnectionManager getConnectionManager() {
		// Lazily creates one instance and reuses it, because unbindService must receive the same
		// ServiceConnection object that was passed to bindService.
		if (mRemoteConnection == null) {
			mRemoteConnection = new ConnectionManager();
		}
		return mRemoteConnection;
	}

	/**
	 * Both callbacks are empty, so the binding has no effect here beyond BIND_AUTO_CREATE keeping
	 * the registration service created while bound.
	 */
	private class ConnectionManager implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	}

	/**
	 * Called by the activity the first time showDialog is used with an id; the returned dialog is
	 * cached and reused for later showDialog calls with that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// =============================================
		case DIALOG_MP3_HOW_TO:
			dialog = new AlertDialog.Builder(RTPreferences.this).setTitle(
					R.string.custom_voice).setMessage(
					R.string.custom_voice_howto).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;

		case DIALOG_OFFLINE:
			dialog = new AlertDialog.Builder(RTPreferences.this).setTitle(
					R.string.offline_mode_title).setMessage(
					R.string.offline_mode_dialog).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;

		// =============================================
		case DIALOG_ICONS_HOW_TO:
			dialog = new AlertDialog.Builder(RTPreferences.this).setTitle(
					R.string.map_custom_icons).setMessage(
					R.string.map_custom_icons_howto).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;

		// =============================================
		case DIALOG_REFRESH_CACHE:
			// Non-cancelable and without buttons, so it stays on screen until the receiver
			// dismisses it on REFRESH_DONE; it is also assigned to the field so the receiver can
			// reach it.
			dialog = mRefreshCacheDialog = new AlertDialog.Builder(
					RTPreferences.this).setTitle(R.string.tts_refresh_cache)
					.setMessage(R.string.tts_refresh_cache_wait).setCancelable(
							false).setIcon(R.drawable.alert_dialog_icon)
					.create();
			break;

		// =============================================
		default:
			// Unknown ids yield no dialog.
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters: the preference name and mode must be set before
		// addPreferencesFromResource, and mVoiceType must exist before the receivers are
		// registered and the availability query is sent.
		super.onCreate(savedInstanceState);

		Tracker GlobTracker = ((GlobApp) getApplication())
				.getTracker(GlobApp.TrackerName.APP_TRACKER);

		GlobTracker = ((GlobApp) getApplication()).setTrackerScreen(
				GlobApp.TrackerName.APP_TRACKER, "Preferences Screen");

		if (GlobTracker != null) {
			GlobTracker.send(new HitBuilders.AppViewBuilder().build());
		} else {
			Log.e("RTPreferences", "Error init tracker");
		}

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		PreferenceManager prefMgr = getPreferenceManager();
		// Setting the file name and multi-process mode before inflation makes every inflated
		// preference read and write the "GlobSettings" file, so other processes using that file
		// see the edits.
		prefMgr.setSharedPreferencesName("GlobSettings");
		prefMgr.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

		// Inflates the whole hierarchy; every findPreference lookup below depends on keys defined
		// in this resource.
		addPreferencesFromResource(R.xml.rttraffic_preferences);

		// Binds to the registration service by its action name; onPause unbinds with the
		// connection object returned by getConnectionManager.
		getBaseContext()
				.bindService(
						new Intent(
								"net.valvafen.rttraffic16.interfaces.IRemoteRegistration"),
						getConnectionManager(), Context.BIND_AUTO_CREATE);

		mDistOrSpeedList = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_SHOW_DISTANCE_OR_SPEED);
		mDistanceUnit = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_DISTANCE_UNIT);
		mRefreshTilesList = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_REFRESH_TILES_FREQ);
		mGenaralPrefScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference(KEY_GENERAL);
		mNotificationsPrefScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference(KEY_NOTIFICATIONS);

		ListPreference mApplicationLanguageList = new ListPreference(this);
		mApplicationLanguageList.setEntries(R.array.entries_list_app_language);
		mApplicationLanguageList.setDialogTitle(R.string.app_language_title);
		mApplicationLanguageList
				.setEntryValues(R.array.entryvalues_list_app_language);
		mApplicationLanguageList.setKey(KEY_APP_LANGUAGE);
		mApplicationLanguageList.setTitle(R.string.app_language_title);
		mApplicationLanguageList.setSummary(R.string.app_language_summary);
		// Order 0 places the language list first on the general screen, and it is added only when
		// the parsed SDK level is 3 or lower.
		mApplicationLanguageList.setOrder(0);
		// Language choice is only shown up to API level 3
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.CUPCAKE)
			mGenaralPrefScreen.addItemFromInflater(mApplicationLanguageList);

		// Init all variables
		mApplicationCursorsList = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_APP_CURSOR);
		mEmergencyText = (EditTextPreference) getPreferenceScreen()
				.findPreference(KEY_EMERGENCY_NUMBER);
		mMyNumberText = (EditTextPreference) getPreferenceScreen()
				.findPreference(KEY_MY_NUMBER);
		mSpeedSource = (ListPreference) getPreferenceScreen().findPreference(
				KEY_SPEED_SOURCE);
		mBikerModeCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_BIKER_MODE);
		mVibrateCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_VIBRATE);
		mMuteCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_MUTE);
		mNotificationCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_SHOW_NOTIFICATION);
		mBringToFrontCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_BRING_TO_FRONT);
		mArroundMe = (ListPreference) getPreferenceScreen().findPreference(
				KEY_ARROUND_ME);
		mOnlyMySideCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_MY_SIDE);
		mWakeUpCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_WAKE_UP);
		mAutoLaunchPref = (PreferenceScreen) getPreferenceScreen()
				.findPreference(KEY_AUTO_LAUNCH);
		mQuickNotifCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_QUICK_NOTIF);
		mLightDist = (ListPreference) getPreferenceScreen().findPreference(
				KEY_LIGHT_DIST);
		mVolume = (SeekBarPreference) getPreferenceScreen().findPreference(
				KEY_VOLUME);
		// The volume slider starts disabled when mute is already on; onSharedPreferenceChanged
		// keeps it in step afterwards.
		mVolume.setEnabled(!mMuteCheckBox.isChecked());
		mWidgetCity = (ListPreference) getPreferenceScreen().findPreference(
				KEY_WIDGET_CITY);
		mMarketPlugins = getPreferenceScreen().findPreference(
				KEY_MARKET_PLUGINS);
		mOverSpeedCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_OVER_SPEED_ALERT);
		mOverSpeedOffset = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_OVER_SPEED_OFFSET);
		mMapIcons = (ListPreference) getPreferenceScreen().findPreference(
				KEY_MAP_ICONS);
		mTTSStatus = getPreferenceScreen().findPreference(
				KEY_TTS_STATUS);
		mTTSTest = getPreferenceScreen().findPreference(
				KEY_TTS_TEST);
		// The test-speech entry follows the same mute rule as the volume slider, both here and on
		// later mute changes.
		mTTSTest.setEnabled(!mMuteCheckBox.isChecked());
		mRefreshCache = getPreferenceScreen().findPreference(
				KEY_REFRESH_CACHE);
		mTTSCategory = (PreferenceCategory) getPreferenceScreen()
				.findPreference(KEY_TTS_CATEGORY);
		mSoundPrefScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference(KEY_SOUNDS);
		mForceVolumeCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_FORCE_VOLUME);
		mBikerFlashColor = (ColorDialogPreference) getPreferenceScreen()
				.findPreference(KEY_BIKER_FLASH_COLOR);
		mAllwaysStop = (ListPreference) getPreferenceScreen().findPreference(KEY_ALLWAYS_STOP);
		m2d3d = (ListPreference) getPreferenceScreen().findPreference(KEY_USE_TILT);
		mQuickNotifSpeedCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_QUICK_NOTIF_SPEED);
		mQuickNotifMaxSpeedCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_QUICK_NOTIF_MAXSPEED);
		mQuickNotifSpeedUnitCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_QUICK_NOTIF_HIDE_SPEEDUNIT);
		mWidgetMode = (ListPreference) getPreferenceScreen().findPreference(
				KEY_WIDGET_MODE);
		mHomeAdd = (EditTextPreference) getPreferenceScreen()
				.findPreference(KEY_HOME_ADD);
		mWorkAdd = (EditTextPreference) getPreferenceScreen()
				.findPreference(KEY_WORK_ADD);
		mClearNavigationHistory = getPreferenceScreen()
				.findPreference(KEY_CLEAR_HISTO);
		mForceSpeakerCheckBox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_FORCE_SPEAKER);
		mInternetLoss = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_INTERNET_LOSS);
		mPoiRate = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_POI_RATE);
		mPoiConfirm = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_POI_CONFIRM);
		mToNorth = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_TO_NORTH);
		mAboutPrefScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference(KEY_ABOUT);

		// Set Version name
		String VersionName = "";
		// Reads this package's own info; the summary becomes the version name followed by the
		// version code in parentheses, or "Unknown" when the package cannot be found.
		try {
			ComponentName comp = new ComponentName(getBaseContext(),
					getPackageName());
			PackageInfo pinfo = getBaseContext()
					.getPackageManager().getPackageInfo(comp.getPackageName(),
							0);
			VersionName = pinfo.versionName;
			VersionName = VersionName + " (" + pinfo.versionCode + ")";

		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			VersionName = "Unknown";
		}

		mAboutPrefScreen.setSummary("Version " + VersionName);

		// Open the market for plugins
		Intent MPIntent = new Intent();
		MPIntent.setAction(Intent.ACTION_VIEW);
		// The plugins entry opens a store search through a market: URI, with no check that a store
		// app is installed.
		MPIntent.setData(Uri.parse("market://search?q=\"plugin glob\""));
		mMarketPlugins.setIntent(MPIntent);

		try {
			mOfflineCheckBox = (CheckBoxPreference) getPreferenceScreen()
					.findPreference(KEY_OFFLINE);
			// Offline mode forces biker mode on and locks it; onSharedPreferenceChanged applies
			// the same rule when offline is toggled, so both places must change together. Any
			// exception from the lookup is swallowed and leaves biker mode as it was.
			if (mOfflineCheckBox.isChecked()) {
				mBikerModeCheckBox.setChecked(true);
				mBikerModeCheckBox.setEnabled(false);
			}
		} catch (Exception e) {
		}

		// Remote Control checkbox
		// Needs API level 8
		if ((Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)) {
			CheckBoxPreference mRemoteControlCheckBox = new CheckBoxPreference(
					this);
			mRemoteControlCheckBox.setKey(KEY_REMOTE_CONTROL);
			mRemoteControlCheckBox
					.setTitle(R.string.remote_control_title);
			mRemoteControlCheckBox.setSummaryOn(R.string.remote_control_summary_on);
			mRemoteControlCheckBox
					.setSummaryOff(R.string.remote_control_summary_off);
			// Despite the field name, the remote-control checkbox goes onto the general screen
			// (KEY_GENERAL), and only on SDK level 8 or higher.
			mMorePrefScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference(KEY_GENERAL);
			mMorePrefScreen.addItemFromInflater(mRemoteControlCheckBox);
		}

		// LiveView control checkbox
		// Needs API level 5 AND the LiveView plugin package installed
		ApplicationInfo LiveViewPluginInfo = null;
		// Probes for the plugin package; the info stays null when the package is missing, which
		// suppresses the checkbox below.
		try {
			LiveViewPluginInfo = getPackageManager().getPackageInfo(
					"com.glob.plugins.liveview", 0).applicationInfo;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Both conditions must hold: SDK level 5 or higher and the plugin package present.
		if ((Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
				&& (LiveViewPluginInfo != null)) {
			CheckBoxPreference mLiveViewControlCheckBox = new CheckBoxPreference(
					this);
			mLiveViewControlCheckBox.setKey(KEY_LIVEVIEW_CONTROL);
			mLiveViewControlCheckBox.setTitle(R.string.liveview_control_title);
			mLiveViewControlCheckBox
					.setSummaryOn(R.string.liveview_control_summary_on);
			mLiveViewControlCheckBox
					.setSummaryOff(R.string.liveview_control_summary_off);
			// Unlike the remote-control and gesture entries, this checkbox is added to the "more"
			// screen.
			mMorePrefScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference(KEY_MORE);
			mMorePrefScreen.addItemFromInflater(mLiveViewControlCheckBox);
		}

		// Gesture checkbox
		// Needs API level 4
		if ((Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT)) {
			CheckBoxPreference mGestureCheckBox = new CheckBoxPreference(this);
			mGestureCheckBox.setKey(KEY_GESTURE);
			mGestureCheckBox.setTitle(R.string.gesture_title);
			mGestureCheckBox.setSummaryOn(R.string.gesture_summary_on);
			mGestureCheckBox.setSummaryOff(R.string.gesture_summary_off);
			// Gesture checkbox goes onto the general screen on SDK level 4 or higher.
			mMorePrefScreen = (PreferenceScreen) getPreferenceScreen()
					.findPreference(KEY_GENERAL);
			mMorePrefScreen.addItemFromInflater(mGestureCheckBox);
		}

		// AutoLaunch option
		UpdateAutoLaunch();

		// Asks the speech component to speak a sample alert; all extras are strings, here a 1000
		// distance, alert type 3, speed 0 and "km" units.
		mTTSTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setAction("net.valvafen.rttraffic16.tts.SAY_EVENT");
				i.putExtra("AlertDistance", "1000");
				i.putExtra("AlertType", "3");
				i.putExtra("AlertSpeed", "0");
				i.putExtra("SpeedUnit", "km");
				getBaseContext().sendBroadcast(i);
				return true;
			}
		});

		// Opens the system text-to-speech settings through its action string so the user can
		// install or configure an engine.
		mTTSStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(Intent.ACTION_MAIN);
				myIntent
						.setAction("com.android.settings.TTS_SETTINGS");
				startActivity(myIntent);
				return true;
			}
		});

		// This broadcast is also caught by this activity's own receiver, which shows the wait
		// dialog; the later REFRESH_DONE broadcast dismisses it.
		mRefreshCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setAction("net.valvafen.rttraffic16.tts.REFRESH_CACHE");
				getBaseContext().sendBroadcast(i);
				return true;
			}
		});

		mAboutPrefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent aboutIntent = new Intent();
				aboutIntent.setClass(getBaseContext(), GlobAbout.class);
				startActivity(aboutIntent);
				return true;
			}
		});

		// Deletes all saved destinations through a short-lived adapter that is opened, cleared and
		// closed within the click.
		mClearNavigationHistory
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						GlobDestinationDbAdapter mDbHelper = new GlobDestinationDbAdapter(getBaseContext());
						mDbHelper.open();
						mDbHelper.deleteAllDestinations();
						if (mDbHelper != null) {
							mDbHelper.close();
						}
						return true;
					}
				});

		// Voice types and TTS settings
		mVoiceType = new ListPreference(this);
		// Receivers are registered before IS_AVAILABLE is sent below, so a STATUS reply cannot
		// arrive before this activity is listening.
		registerReceiver(IncomingEvent, new IntentFilter(
				"net.valvafen.rttraffic16.tts.STATUS"));
		registerReceiver(IncomingEvent, new IntentFilter(
				"net.valvafen.rttraffic16.tts.REFRESH_DONE"));
		registerReceiver(IncomingEvent, new IntentFilter(
				"net.valvafen.rttraffic16.tts.REFRESH_CACHE"));

		// Queries speech availability; the answer comes back asynchronously as a STATUS broadcast
		// that fills and adds the voice-type list.
		Intent i = new Intent();
		i.setAction("net.valvafen.rttraffic16.tts.IS_AVAILABLE");
		getBaseContext().sendBroadcast(i);

		// Adds French Regulation for the French locale
		if (Locale.getDefault().equals(Locale.FRANCE)) {
			// Locale.FRANCE equals only the exact fr_FR locale, so for example fr_BE or plain fr
			// does not get the French regulation checkbox.
			CheckBoxPreference mFrenchRegCheckBox = new CheckBoxPreference(this);
			mFrenchRegCheckBox.setKey(KEY_FRENCH_REG);
			mFrenchRegCheckBox.setTitle(R.string.french_reg_title);
			mFrenchRegCheckBox.setSummaryOn(R.string.french_reg_summary_on);
			mFrenchRegCheckBox.setSummaryOff(R.string.french_reg_summary_off);
			mNotificationsPrefScreen.addItemFromInflater(mFrenchRegCheckBox);
		}
		
		// Adds a fake Preference at the end	
		Preference mFakeAd = new Preference(this);
		// Adds a blank, non-selectable row at the end of the general screen as padding.
		mFakeAd.setKey("general_blank");
		mFakeAd.setSelectable(false);
		mGenaralPrefScreen.addItemFromInflater(mFakeAd);
					
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The change listener is active only between onResume and onPause, so edits are reacted to
		// only while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Bind to remote registration
		getBaseContext()
				.bindService(
						new Intent(
								"net.valvafen.rttraffic16.interfaces.IRemoteRegistration"),
						getConnectionManager(), Context.BIND_AUTO_CREATE);

		// Sends a screen-view hit each time the screen resumes; a null tracker is only logged.
		Tracker GlobTracker = ((GlobApp) getApplication()).setTrackerScreen(
				GlobApp.TrackerName.APP_TRACKER, "Preferences Screen");

		if (GlobTracker != null) {
			GlobTracker.send(new HitBuilders.AppViewBuilder().build());
		} else {
			Log.e("RTPreferences", "Error init tracker");
		}

		// Update AutoLaunch summary if needed
		UpdateAutoLaunch();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the listener registered in onResume and releases the service binding made
		// through the shared connection object.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		// Unbind from remote registration
		getBaseContext().unbindService(getConnectionManager());
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver calls in onCreate; the receiver is unregistered before the
		// superclass finishes destruction.
		unregisterReceiver(IncomingEvent);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only delegates to the default list handling.
		super.onListItemClick(l, v, position, id);
	}

	
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// Logs the class of the clicked preference, found again by its key, before the type checks
		// below.
		Log.d("RTPreferences", getPreferenceScreen().findPreference(
				preference.getKey()).getClass().getName());

		if (getPreferenceScreen().findPreference(preference.getKey()).getClass()
				.getName().equals(ColorDialogPreference.class.getName())
				|| getPreferenceScreen().findPreference(preference.getKey())
						.getClass().getName()
						.equals(ListPreference.class.getName())
				|| getPreferenceScreen().findPreference(preference.getKey())
						.getClass().getName()
						.equals(EditTextPreference.class.getName())) {

		} else if (getPreferenceScreen().findPreference(preference.getKey())
				.getClass().getName().equals(PreferenceScreen.class.getName())) {
		}

		// Returning false leaves the click to the default handling, which opens list, text and
		// color dialogs and sub-screens.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Maps the stored slider step to a gain, adjusts speaker routing for calls, then schedules
		// a test sound at the new level.
		if (key.equals(KEY_VOLUME)) {

            // 15 volume steps with a 3 dB margin below full scale
            float dBPerStep = 3.3333333F;
            // The stored step is shifted by one. For example a stored 10 gives index 11, so dB =
            // 3.333 × (11 − 15) − 3 ≈ −16.3 and the gain is about 0.15; a stored 14 gives −3 dB,
            // about 0.71; a stored 0 gives about −49.7 dB, roughly 0.003.
            int musicVolIndex = sharedPreferences.getInt(key, 10) + 1;
            float dBMargin = -3.0f;
            float dB = dBPerStep * (musicVolIndex - 15) + dBMargin;
		    
            // Converts decibels to linear amplitude with 10^(dB/20), the value passed to
            // MediaPlayer.setVolume.
            VOLUME_LEVEL = (float) Math.pow(10, dB/20); 

            // The call state decides whether the routing below may change the audio mode.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            int CallState = tm.getCallState();
			
			// With force-speaker on, communication mode and the speakerphone are switched on only
			// while a call is ringing or off-hook; without a call nothing changes.
			if (mForceSpeakerCheckBox.isChecked()) {
				if ((CallState == TelephonyManager.CALL_STATE_OFFHOOK)
						|| (CallState == TelephonyManager.CALL_STATE_RINGING)) {
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					mAudioManager.setSpeakerphoneOn(true);
				}
			} else {
				// The mode is reset to normal and the speaker turned off only when no call is
				// active, so routing during an ongoing call is left alone.
				if ((CallState != TelephonyManager.CALL_STATE_OFFHOOK)
						&& (CallState != TelephonyManager.CALL_STATE_RINGING)) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					mAudioManager.setSpeakerphoneOn(false);
				}
			}
			// Send message to handler
			mHandler.removeMessages(PLAY_SOUND);
			// Posts playback 500 ms later after removing any pending one, so dragging the slider
			// plays a single sound once the value stops changing.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(PLAY_SOUND),500);
		}

		// Keeps the volume slider and the test-speech entry disabled whenever mute is checked.
		if (key.equals(KEY_MUTE)) {
			mVolume.setEnabled(!mMuteCheckBox.isChecked());
			mTTSTest.setEnabled(!mMuteCheckBox.isChecked());
		}

		// Value "1" is the custom-voice entry in the list built by the receiver, so choosing it
		// shows the how-to dialog for custom sound files.
		if (key.equals(KEY_VOICE_TYPE) && mVoiceType.getValue().equals("1")) {
			showDialog(DIALOG_MP3_HOW_TO);
		}

		// Value "3" of the map icon list opens the custom icons how-to dialog.
		if (key.equals(KEY_MAP_ICONS) && mMapIcons.getValue().equals("3")) {
			showDialog(DIALOG_ICONS_HOW_TO);
		}

		// Turning offline mode on shows the explanation dialog and forces and locks biker mode;
		// turning it off only unlocks biker mode and leaves its value as it is.
		if (key.equals(KEY_OFFLINE)) {
			if (mOfflineCheckBox.isChecked()) {
				showDialog(DIALOG_OFFLINE);
				mBikerModeCheckBox.setChecked(true);
				mBikerModeCheckBox.setEnabled(false);
			} else {
				mBikerModeCheckBox.setEnabled(true);
			}
		}

		// Pushes the newly chosen city straight to the home-screen widget.
		if (key.equals(KEY_WIDGET_CITY)) {
			RTWidget.updateAppWidget(getBaseContext(), mWidgetCity.getValue());
		}
	}

	/**
	 * Runs in onCreate and in every onResume, so returning after installing the companion package
	 * updates the entry's target and summary.
	 */
	private void UpdateAutoLaunch() {
		ApplicationInfo AutoLaunchInfo = null;
		try {
			AutoLaunchInfo = getPackageManager().getPackageInfo(
					"net.valvafen.autolaunch", 0).applicationInfo;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// When the companion package is present, the entry launches its preferences activity in a
		// new task.
		if (AutoLaunchInfo != null) {
			Intent AlIntent = new Intent();
			AlIntent.setAction("android.intent.action.MAIN");
			AlIntent.addCategory("android.intent.category.LAUNCHER");
			AlIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			AlIntent.setComponent(new ComponentName(
					"net.valvafen.autolaunch",
					"net.valvafen.autolaunch.AutoLaunchPreferences"));
			mAutoLaunchPref.setIntent(AlIntent);
			mAutoLaunchPref.setSummary(R.string.autolaunch_summary);
		} else {
			// When the package is missing, the entry opens its store details page instead and the
			// summary says it was not found.
			Intent AlIntent = new Intent();
			AlIntent.setAction("android.intent.action.VIEW");
			AlIntent.setData(Uri.parse("market://details?id="
					+ "net.valvafen.autolaunch"));
			mAutoLaunchPref.setIntent(AlIntent);
			mAutoLaunchPref.setSummary(R.string.autolaunch_summary_not_found);
		}

	}

	/**
	 * Handles the three speech-related actions registered in onCreate; each branch compares the
	 * action exactly, so at most one matches a given intent.
	 */
	public class IncomingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent
					.getAction()
					.equals("net.valvafen.rttraffic16.tts.REFRESH_DONE")) {
				Log.i("RTPreferences", "Refresh is done");
				try {
					// mRefreshCacheDialog is null if the wait dialog was never created; the exception
					// is swallowed in that case.
					mRefreshCacheDialog.dismiss();
				} catch (Exception e) {
					;
				}
			}

			// Shows the non-cancelable wait dialog; it is dismissed when REFRESH_DONE arrives.
			if (intent
					.getAction()
					.equals("net.valvafen.rttraffic16.tts.REFRESH_CACHE")) {
				Log.i("RTPreferences", "Refresh Cache");
				showDialog(DIALOG_REFRESH_CACHE);
			}

			if (intent.getAction().equals(
					"net.valvafen.rttraffic16.tts.STATUS")) {
				// A missing Status extra counts as unavailable, and the reason may be null when
				// the sender leaves it out.
				TTS_AVAILABLE = intent.getBooleanExtra("Status", false);
				TTS_REASON = intent.getStringExtra("Status_Reason");

				int NbVoicesTypes = 2;
				String DefaultAlertType = "0";
				String[] VoicesArrayValues;
				String[] VoicesArrayLabels;

				// With speech available the list has three entries, values "0", "1" and "2",
				// labeled default, custom and speech voice, and the default becomes "2".
				if (TTS_AVAILABLE) {
					Log.i("RTPreferences", "Glob TTS available");
					mTTSStatus.setSummary(R.string.tts_installed);
					NbVoicesTypes = 3;
					VoicesArrayValues = new String[NbVoicesTypes];
					VoicesArrayValues[0] = "0";
					VoicesArrayValues[1] = "1";
					VoicesArrayValues[2] = "2";

					VoicesArrayLabels = new String[NbVoicesTypes];
					VoicesArrayLabels[0] = getResources().getText(
							R.string.default_voice).toString();
					VoicesArrayLabels[1] = getResources().getText(
							R.string.custom_voice).toString();
					VoicesArrayLabels[2] = getResources().getText(
							R.string.tts_voice).toString();

					mTTSCategory.setEnabled(true);

					DefaultAlertType = "2";

				} else {
					// Get Status reason
					mTTSStatus.setSummary(TTS_REASON);
					Log.e("RTPreferences", TTS_REASON);
					// Without speech only the default and custom entries remain, the default stays
					// "0", and the reason string is shown as the status summary.
					VoicesArrayValues = new String[NbVoicesTypes];
					VoicesArrayValues[0] = "0";
					VoicesArrayValues[1] = "1";

					VoicesArrayLabels = new String[NbVoicesTypes];
					VoicesArrayLabels[0] = getResources().getText(
							R.string.default_voice).toString();
					VoicesArrayLabels[1] = getResources().getText(
							R.string.custom_voice).toString();
				}

				// The default value only takes effect while the key has no stored value, so a
				// choice the user already made is kept.
				mVoiceType.setKey(KEY_VOICE_TYPE);
				mVoiceType.setDefaultValue(DefaultAlertType);
				mVoiceType.setTitle(R.string.voice_types);
				mVoiceType.setSummary(R.string.voices_summary);
				mVoiceType.setEntries(VoicesArrayLabels);
				mVoiceType.setEntryValues(VoicesArrayValues);
				mVoiceType.setDialogTitle(R.string.voice_types);
				mVoiceType.setOrder(3);

				// Order 3 places the voice list among the sound settings; the list is added from
				// this STATUS handler rather than from the XML.
				mSoundPrefScreen.addItemFromInflater(mVoiceType);

			}
		}
	}
}
