/*
 * Exercises the RTPreferences screen, the RTTTS speech service, RTRemoteControlReceiver and the
 * RTTransparent voice-command screen under Robolectric. For speech, speech() starts the service
 * and makes the shadow engine report an init status; the test then sends broadcasts to the "tts."
 * actions and reads back the spoken texts or the reply broadcast. Every MediaPlayer created during
 * a test is collected in players by a create listener, and idle advances the main looper's clock,
 * so timed work such as the delayed volume preview or the 30 s close runs on demand.
 */
package net.valvafen.rttraffic16.service_and_settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.logic.GlobAbout;
import net.valvafen.rttraffic16.logic.GlobDestinationDbAdapter;
import net.valvafen.rttraffic16.logic.RTPreferences;
import net.valvafen.rttraffic16.logic.RTTransparent;
import net.valvafen.rttraffic16.service.RTRemoteControlReceiver;
import net.valvafen.rttraffic16.service.RTTTS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, the speech service, the media-button remote control and the voice command. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAndSettingsTest {
	/**
	 * Action prefix shared by SAY_EVENT, IS_AVAILABLE, STATUS, REFRESH_CACHE and REFRESH_DONE.
	 */
	private static final String TTS = "net.valvafen.rttraffic16.tts.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Players in creation order, so get(0) is the first one any code created during the current
	 * test.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private RTPreferences prefs;

	{
		// The create listener is set statically, so each new test instance replaces it with one
		// that fills that instance's own list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static void idle(long ms) {
		// idleFor moves the paused main looper clock ahead by ms and runs every task due by then;
		// idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the speech service with this intent as the host does; its engine then reports the status. */
	private static ShadowTextToSpeech speech(Intent start, int initStatus) {
		// The engine is the last TextToSpeech the service created. Calling its init listener
		// stands in for the engine reporting SUCCESS or ERROR.
		Robolectric.buildService(RTTTS.class, start).create().startCommand(0, 1);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(initStatus);
		return engine;
	}

	/** Returns the broadcast this one caused, if any. */
	private Intent send(Intent i) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The broadcast sent here is recorded at index before, so a reply, if any, lands at before
		// + 1. Only that first reply is returned, and null means none came.
		int before = sent.size();
		app.sendBroadcast(i);
		idle(0);
		return sent.size() > before + 1 ? sent.get(before + 1) : null;
	}

	private static Intent alert(String type, String speed, String unit) {
		return new Intent(TTS + "SAY_EVENT").putExtra("AlertDistance", "300").putExtra("AlertType", type)
				.putExtra("AlertSpeed", speed).putExtra("SpeedUnit", unit);
	}

	/** Clicks the row of this preference in a shown list. */
	private static void click(ListView list, String key) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				// Clicks with a null view, which is enough for the preference list to handle the
				// row. Idling afterwards lets any dialog or broadcast it triggers take effect.
				list.performItemClick(null, i, a.getItemId(i));
				idle(0);
				return;
			}
		fail("no row " + key);
	}

	private ListView open(String screen) {
		click(prefs.getListView(), screen);
		// Opening a nested screen shows it as a dialog; its rows sit in the dialog's list with the
		// standard list id.
		return (ListView) ((PreferenceScreen) prefs.findPreference(screen)).getDialog().findViewById(android.R.id.list);
	}

	private static void pick(ListView list, String key, int entry) {
		click(list, key);
		// Clicking the list preference opens its choice dialog, and the entry index selects the
		// row in that dialog.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
		idle(0);
	}

	private String dialogShown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void settingsOpenWithEveryPreferenceVersionVoicesAndAbout() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		speech(null, TextToSpeech.SUCCESS);
		prefs = Robolectric.buildActivity(RTPreferences.class).setup().get();
		idle(0);
		// For every start tag that has an android:key, the preference found under that key must be
		// of a class whose name ends with the tag name. The ++keys condition always holds; it only
		// counts the keyed tags, which must number 51.
		XmlPullParser xml = prefs.getResources().getXml(R.xml.rttraffic_preferences);
		int keys = 0;
		for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
			String key = e == XmlPullParser.START_TAG ? xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
			if (key != null && ++keys > 0)
				assertTrue(key, prefs.findPreference(key).getClass().getName().endsWith(xml.getName()));
		}
		assertEquals(51, keys);
		assertEquals("Version 2.2.3 (283)", prefs.findPreference("pref_about").getSummary());
		assertEquals("Text to speech is installed", prefs.findPreference("tts_status").getSummary());
		// With a working engine there are 3 voice types; with an init error, the other test sees
		// 2.
		assertEquals(3, ((ListPreference) prefs.findPreference("voice_type")).getEntries().length);
		click(prefs.getListView(), "pref_about");
		assertEquals(GlobAbout.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rulesOfTheSettings() throws Exception {
		// The engine reports ERROR, and the checks below expect the status summary "error", one
		// fewer voice type, and both tts_test and refresh_cache disabled.
		speech(null, TextToSpeech.ERROR);
		GlobDestinationDbAdapter db = new GlobDestinationDbAdapter(app).open();
		// Four destinations, two of them "history"; clearing the history must leave only the other
		// two.
		for (String type : new String[] { "home", "work", "history", "history" })
			db.createDestination("1 Rue " + type, type, "2024-01-01 10:00:00", 48.85, 2.29);
		DataSource preview = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.other);
		// The shadow player needs media info registered for a source before it will play it; this
		// source is the preview sound.
		ShadowMediaPlayer.addMediaInfo(preview, new ShadowMediaPlayer.MediaInfo());
		prefs = Robolectric.buildActivity(RTPreferences.class).setup().get();
		idle(0);
		assertEquals("error", prefs.findPreference("tts_status").getSummary());
		assertEquals(2, ((ListPreference) prefs.findPreference("voice_type")).getEntries().length);
		assertFalse(prefs.findPreference("tts_test").isEnabled() || prefs.findPreference("refresh_cache").isEnabled());

		ListView general = open("pref_general");
		click(general, "clear_history");
		List<String> left = new ArrayList<>();
		// Column 2 holds the destination type. An empty search lists every remaining row, here
		// work then home.
		Cursor c = db.searchDestination("", true, null);
		for (boolean row = c.moveToFirst(); row; row = c.moveToNext())
			left.add(c.getString(2));
		c.close();
		assertEquals("[work, home]", left.toString());

		CheckBoxPreference biker = (CheckBoxPreference) prefs.findPreference("biker_mode");
		// Turning offline mode on shows its dialog and forces biker mode checked and disabled.
		// Turning it off re-enables biker mode but leaves it checked.
		click(general, "offline_mode");
		assertEquals(prefs.getString(R.string.offline_mode_dialog), dialogShown());
		assertTrue(biker.isChecked() && !biker.isEnabled());
		click(general, "offline_mode");
		assertTrue(biker.isChecked() && biker.isEnabled());

		// Two quick steps of the volume bar, 10 to 12: one preview, half a second after the last
		ListView sounds = open("pref_alerts_sounds");
		// Row 0 of this screen is the volume bar; child 1 takes the key presses, and each
		// DPAD_RIGHT raises the level by one step.
		ViewGroup volume = (ViewGroup) sounds.getAdapter().getView(0, null, sounds);
		KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		volume.getChildAt(1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
		idle(300);
		volume.getChildAt(1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
		// The two steps are 300 ms apart, and the preview waits 500 ms after the last one, so at
		// 499 ms no player exists yet and at 500 ms exactly one does.
		idle(499);
		assertEquals(0, players.size());
		idle(1);
		assertEquals(preview, shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// At level 12, the left volume is 10^(-29/60), about 0.3285.
		assertEquals(Math.pow(10, -29.0 / 60), shadowOf(players.get(0)).getLeftVolume(), 1e-3);
		assertEquals(1, players.size());

		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// The new engine succeeds, and the IS_AVAILABLE reply then lets the test button speak
		// despite the earlier ERROR.
		speech(null, TextToSpeech.SUCCESS);
		send(new Intent(TTS + "IS_AVAILABLE"));
		click(sounds, "tts_test");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent say = sent.get(sent.size() - 1);
		// The test sentence is a SAY_EVENT with distance 1000, type 3, speed 0 and unit km.
		assertEquals(TTS + "SAY_EVENT 1000 3 0 km", say.getAction() + " " + say.getStringExtra("AlertDistance") + " "
				+ say.getStringExtra("AlertType") + " " + say.getStringExtra("AlertSpeed") + " " + say.getStringExtra("SpeedUnit"));

		click(sounds, "refresh_cache");
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		// The wait dialog stays up until a REFRESH_DONE broadcast arrives.
		assertTrue(wait.isShowing() && dialogShown().equals(prefs.getString(R.string.tts_refresh_cache_wait)));
		send(new Intent(TTS + "REFRESH_DONE"));
		assertFalse(wait.isShowing());

		pick(sounds, "voice_type", 1);
		// Entry 1 of voice_type and entry 3 of map_icons each show a how-to dialog instead of only
		// storing the choice.
		assertEquals(prefs.getString(R.string.custom_voice_howto), dialogShown());
		pick(sounds, "map_icons", 3);
		assertEquals(prefs.getString(R.string.map_custom_icons_howto), dialogShown());

		click(sounds, "mute");
		// Muting disables the volume bar and silences the test button, so no new broadcast is
		// recorded.
		assertFalse(prefs.findPreference("volume_level").isEnabled());
		int count = sent.size();
		click(sounds, "tts_test");
		assertEquals(count, sent.size());
	}

	@Test
	public void volumeChangeWithoutForcedSpeakerKeepsItOffAndThePreviewEnds() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.other),
				new ShadowMediaPlayer.MediaInfo());
		prefs = Robolectric.buildActivity(RTPreferences.class).setup().get();
		// Writing the level straight into "GlobSettings" is enough to trigger a preview; no click
		// on the bar is involved.
		app.getSharedPreferences("GlobSettings", 0).edit().putInt("volume_level", 12).commit();
		assertFalse(app.getSystemService(android.media.AudioManager.class).isSpeakerphoneOn());
		idle(1500); // the preview plays its 1 s and its player is released
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void speechServiceStartedByTheMapAnswersStatusAndSpeaksAnAlert() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// Setting up the map starts several services; the loop skips every start until it reaches
		// the one for RTTTS.
		Robolectric.buildActivity(GlobMap.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		while (started.getComponent() == null || !started.getComponent().getClassName().equals(RTTTS.class.getName()))
			started = shadowOf(app).getNextStartedService();
		ShadowTextToSpeech engine = speech(started, TextToSpeech.SUCCESS);
		Intent status = send(new Intent(TTS + "IS_AVAILABLE"));
		assertEquals(TTS + "STATUS", status.getAction());
		assertTrue(status.getBooleanExtra("Status", false));
		// Type 5 with speed 90 and unit km is spoken as a speed camera limit in kilometres per
		// hour.
		send(alert("5", "90", "km"));
		assertEquals("Speed camera limit 90 kilometres per hour", engine.getLastSpokenText());
	}

	@Test
	public void rulesOfTheSpeechService() throws Exception {
		// No language availability is registered, so even a SUCCESS init is answered with Status
		// false and a reason, and alerts stay silent.
		ShadowTextToSpeech engine = speech(null, TextToSpeech.SUCCESS);
		Intent status = send(new Intent(TTS + "IS_AVAILABLE"));
		assertFalse(status.getBooleanExtra("Status", true));
		assertEquals("Text to speech does not support this language", status.getStringExtra("Status_Reason"));
		send(alert("2", "0", "km"));
		assertNull(engine.getLastSpokenText());

		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		engine = speech(null, TextToSpeech.SUCCESS);
		// Unit "mi" gives miles per hour, a speed of 0 gives "unknown", type 2 is spoken as
		// "Accident" whatever its speed, and SaySentence is spoken as given.
		send(alert("4", "50", "mi"));
		send(alert("5", "0", "km"));
		send(alert("2", "30", "km"));
		send(new Intent(TTS + "SAY_EVENT").putExtra("SaySentence", "Road closed"));
		assertEquals("[Average speed zone limit 50 miles per hour, Speed camera limit unknown, Accident, Road closed]",
				engine.getSpokenTextList().toString());
		// With mute set in "GlobSettings", neither an alert nor a sentence is spoken, and the list
		// stays at 4.
		app.getSharedPreferences("GlobSettings", 0).edit().putBoolean("mute", true).commit();
		send(alert("1", "0", "km"));
		send(new Intent(TTS + "SAY_EVENT").putExtra("SaySentence", "Road open"));
		assertEquals(4, engine.getSpokenTextList().size());

		// Refreshing writes one wav per phrase under Glob/Custom/TTS on external storage. The loop
		// waits up to 10 s for the red light camera file.
		send(new Intent(TTS + "REFRESH_CACHE"));
		File last = new File(Environment.getExternalStorageDirectory(), "Glob/Custom/TTS/Red light camera.wav");
		for (int i = 0; i < 100 && !last.exists(); i++)
			Thread.sleep(100);
		assertTrue(new File(last.getParent(), "Average speed zone limit 150 kilometres per hour.wav").exists());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The files exist, but REFRESH_DONE is sent only after the engine reports that the "End of
		// cache" utterance is done.
		assertNotEquals(TTS + "REFRESH_DONE", sent.get(sent.size() - 1).getAction());
		engine.getUtteranceProgressListener().onDone("End of cache");
		idle(0);
		assertEquals(TTS + "REFRESH_DONE", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void mediaButtonsBecomeNotifyEvents() {
		int down = KeyEvent.ACTION_DOWN, up = KeyEvent.ACTION_UP, lp = KeyEvent.FLAG_LONG_PRESS;
		int prev = KeyEvent.KEYCODE_MEDIA_PREVIOUS, next = KeyEvent.KEYCODE_MEDIA_NEXT, hook = KeyEvent.KEYCODE_HEADSETHOOK;
		// KeyEvent arguments: downTime, eventTime, action, code, repeat, metaState, deviceId,
		// scancode, flags. Each row fills action, code, repeat and flags, so the long-press rows
		// have repeat 1 with FLAG_LONG_PRESS.
		int[][] presses = { // action, key, repeat, flags
				{ down, prev, 0, 0 }, { down, prev, 1, lp }, { up, prev, 0, 0 }, { down, next, 0, 0 }, { down, next, 1, lp },
				{ down, hook, 0, 0 }, { down, hook, 1, lp }, { up, hook, 0, 0 }, { down, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, 0 } };
		for (int[] p : presses)
			new RTRemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, p[0], p[1], p[2], 0, 0, 0, p[3])));
		new RTRemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_VIEW)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, next)));
		List<String> events = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("net.valvafen.rttraffic16.service.RTService.NOTIFY_EVENT".equals(sent.getAction()))
				events.add(sent.getStringExtra("Event Type"));
		// The nine key events and the ACTION_VIEW intent give exactly these five NOTIFY_EVENT
		// types, in this order.
		assertEquals("[SPEEDTRAP_MEDIA, SPEEDTRAP_MEDIA_OTHER, ACCIDENT_MEDIA, ACCIDENT_MEDIA_OTHER, VOICE_COMMAND]",
				events.toString());
	}

	private static Activity voiceCommand(String gpsFix) {
		// The screen gets the event type and the GPS Fix flag as a string, "true" or "false".
		return Robolectric.buildActivity(RTTransparent.class, new Intent().putExtra("Event Type", "VOICE_COMMAND")
				.putExtra("GPS Fix", gpsFix)).setup().get();
	}

	/** Starts a voice command (a recognizer installed) and answers with these phrases (null: cancel). */
	private static Activity heard(String gpsFix, String... phrases) {
		// A resolve entry for ACTION_RECOGNIZE_SPEECH makes a recognizer appear installed; without
		// one, the screen finishes at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
		Activity screen = voiceCommand(gpsFix);
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// A null phrase list means a cancel: RESULT_CANCELED with null results.
		shadowOf(screen).receiveResult(asked.intent, phrases == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
						phrases == null ? null : new ArrayList<>(Arrays.asList(phrases))));
		idle(0);
		return screen;
	}

	@Test
	public void voiceCommandAcceptsAnAccidentThenClosesAfter30s() {
		Activity screen = heard("true", "Accident");
		// The screen stays open at 29.9 s and is finishing once the full 30 s has passed.
		idle(29900);
		assertFalse(screen.isFinishing());
		idle(100);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rulesOfTheVoiceCommand() throws Exception {
		assertTrue("no recognizer", voiceCommand("true").isFinishing());
		// One recognized phrase, "Police", is enough to keep the screen open even when another
		// phrase is not.
		assertFalse(heard("true", "hello", "Police").isFinishing());
		assertTrue(heard("true", "hello").isFinishing());
		assertTrue(heard("true", (String[]) null).isFinishing());

		// Without a fix, the cached "impossible" phrase is played and the screen closes
		File cached = new File(Environment.getExternalStorageDirectory(), "Glob/Custom/TTS/Impossible without a GPS position.wav");
		cached.getParentFile().mkdirs();
		// An empty file, registered with the shadow player below, is enough to stand in for the
		// cached phrase.
		assertTrue(cached.createNewFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo());
		// Players created earlier in this test are dropped, so get(0) is the one for the phrase
		// without a fix.
		players.clear();
		assertTrue(heard("false", "speed trap").isFinishing());
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}

	@Test
	public void speechServiceTakesSayAndRefreshOnlyFromItsOwnSigner() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		ShadowTextToSpeech engine = speech(null, TextToSpeech.SUCCESS);
		String permission = "net.valvafen.rttraffic16.permission.TTS";
		// Signature protection level, so only an app signed with the same key can hold this
		// permission.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
		List<String> guarded = new ArrayList<>();
		// Collects the first filter action of every RTTTS inner receiver registered with that
		// permission. The list holds exactly SAY_EVENT and REFRESH_CACHE, so IS_AVAILABLE is not
		// among them.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver.getClass().getEnclosingClass() == RTTTS.class && permission.equals(w.broadcastPermission))
				guarded.add(w.intentFilter.getAction(0));
		assertEquals(Arrays.asList(TTS + "SAY_EVENT", TTS + "REFRESH_CACHE"), guarded);
		// The app itself holds the permission, so its own SAY_EVENT still gets through and is
		// spoken.
		send(new Intent(TTS + "SAY_EVENT").putExtra("SaySentence", "Road closed"));
		assertEquals("Road closed", engine.getLastSpokenText());
	}
}
