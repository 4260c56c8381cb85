/*
 * Drives GlobGcmListenerService under Robolectric with intents shaped like GCM topic messages,
 * then checks which notification it posts, which speech broadcast it sends, and where a tap on the
 * notification leads. Before each delivery, deliver clears every notification, so a null result
 * means that message alone was dropped. Between deliveries the test changes two pieces of state
 * the service's filters react to: the "GlobSettings" preferences and the shadow location manager's
 * last known passive fix.
 */
package net.valvafen.rttraffic16.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import net.valvafen.rttraffic16.gps.GlobMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the GCM host delivers them: the start extras of the listener service. */
@RunWith(RobolectricTestRunner.class)
public class GlobGcmListenerServiceTest {
	/**
	 * One day in milliseconds, 86,400,000, used to backdate the last launch time.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The test writes gcm_news and LastLaunchDate into this file, and the service's filtering
	 * follows those values.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS);

	@Test
	public void pushMessageBecomesNotificationOpeningMapStoreOrLink() throws Exception {
		// The title extra becomes the notification title, and the message extra from message()
		// becomes its text. "sound" set to "true" gives the notification a sound, and the "tts"
		// text is forwarded as a speech broadcast.
		Notification n = deliver(message("App").putExtra("title", "Roadworks").putExtra("sound", "true").putExtra("tts", "Roadworks ahead"));
		assertEquals("Roadworks", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A86 closed tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.sound);
		// Robolectric starts each test with a fresh application, so index 0 is the first broadcast
		// of this test.
		Intent say = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("net.valvafen.rttraffic16.tts.SAY_EVENT", say.getAction());
		assertEquals("Roadworks ahead", say.getStringExtra("SaySentence"));
		assertEquals(GlobMap.class.getName(), tap(n).getComponent().getClassName());

		// An "Update" action opens the store page of this package, and a "Link" action opens the
		// URL in its "link" extra.
		assertEquals("market://details?id=net.valvafen.rttraffic16", tap(deliver(message("Update"))).getDataString());
		assertEquals("https://news.example/a86", tap(deliver(message("Link").putExtra("link", "https://news.example/a86"))).getDataString());
	}

	@Test
	public void listenerFiltersByVersionSettingPlaceAndReEngagement() throws Exception {
		// version range (this build is 283); "0" as lowest lets every version through
		assertNull(deliver(message("App").putExtra("minVersion", "284")));
		assertNull(deliver(message("App").putExtra("maxVersion", "282")));
		// The maximum of 100 is below 283, yet the message still passes.
		assertNotNull(deliver(message("App").putExtra("minVersion", "0").putExtra("maxVersion", "100")));

		// An empty message text posts nothing.
		assertNull(deliver(message("App").putExtra("message", "")));
		settings.edit().putBoolean("gcm_news", false).commit();
		assertNull(deliver(message("App")));
		// Turning news back on keeps the remaining cases from being dropped by the setting.
		settings.edit().putBoolean("gcm_news", true).commit();

		// targets: radius in km around the last known position; none known lets it through
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent target = message("App Target").putExtra("lat", "48.8520").putExtra("lon", "2.28825").putExtra("radius", "5");
		// With no last known position yet, the target check cannot run and the message passes.
		assertNotNull(deliver(target));
		// This fix is roughly 390 km from the target, well outside the 5 km radius.
		lastKnown(45.7640, 4.8357);
		assertNull(deliver(target));
		// The same position fields do not stop a "Link" message, so the radius filter is tied to
		// the "App Target" action.
		assertNotNull(deliver(message("Link").putExtra("lat", "48.8520").putExtra("lon", "2.28825").putExtra("radius", "5")));
		// About 0.8 km north and 0.4 km west of the target, so the distance is under 1 km, inside
		// the radius.
		lastKnown(48.8450, 2.2830);
		assertEquals(GlobMap.class.getName(), tap(deliver(target)).getComponent().getClassName());

		// re-engagement: only when not launched for N days, and then it opens the app
		settings.edit().putLong("LastLaunchDate", System.currentTimeMillis() - 2 * DAY).commit();
		// The last launch was 2 days ago, fewer than the 7 asked for, so the message is dropped.
		assertNull(deliver(message("Link").putExtra("reengage", "7")));
		settings.edit().putLong("LastLaunchDate", System.currentTimeMillis() - 10 * DAY).commit();
		// Ten days since the last launch meets the 7-day rule. The tap then opens the map instead
		// of the link.
		Notification back = deliver(message("Link").putExtra("reengage", "7"));
		assertEquals(GlobMap.class.getName(), tap(back).getComponent().getClassName());

		// No message in this test carried "sound" or "tts", so there is neither a sound nor any
		// broadcast.
		assertNull(back.sound);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	private Intent message(String action) {
		// Every message comes from the global topic and carries the default text that the
		// notification text check expects.
		return new Intent().putExtra("from", "/topics/global").putExtra("action", action).putExtra("message", "A86 closed tonight");
	}

	/** Starts the listener as the GCM host does; the notification shown, or null. */
	private Notification deliver(Intent message) {
		notifications.cancelAll();
		// The service starts with the message as its start intent, flags 0 and start id 1, as the
		// host would start it.
		Robolectric.buildService(GlobGcmListenerService.class, message).create().startCommand(0, 1);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0);
	}

	private Intent tap(Notification n) throws Exception {
		// Firing the content intent makes the shadow application record the activity it starts,
		// which is then read back.
		n.contentIntent.send();
		return shadowOf(app).getNextStartedActivity();
	}

	private void lastKnown(double lat, double lon) {
		Location l = new Location(LocationManager.PASSIVE_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Requires that ACCESS_FINE_LOCATION has already been granted, which the filtering test
		// does before calling it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, l);
	}
}
