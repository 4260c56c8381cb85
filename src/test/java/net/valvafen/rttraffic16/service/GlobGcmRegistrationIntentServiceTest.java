/*
 * Runs GlobGcmRegistrationIntentService against the standin BackendServer and checks what it
 * records: the device line on the server, the token and topic set in the "gms_iid" preferences,
 * the launch date, and the sentTokenToServer flag. An instance-ID refresh then queues a second
 * registration, which must store a new token on the server. Results appear asynchronously, so
 * every check polls with await. The server is shared by the whole class; the test stops it to
 * simulate an outage and restarts it in a finally block.
 */
package net.valvafen.rttraffic16.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

import static net.valvafen.rttraffic16.service.RTWidgetTest.await;
import static net.valvafen.rttraffic16.service.RTWidgetTest.nextStart;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push registration as the launcher starts it, and again on a token refresh. */
@RunWith(RobolectricTestRunner.class)
public class GlobGcmRegistrationIntentServiceTest {
	/**
	 * The SIM serial keys the device line on the server, so lookups by this value find this
	 * device.
	 */
	private static final String SSN = "8933150000000000001";
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass public static void startServer() { BackendServer.start(); }
	@AfterClass public static void stopServer() { BackendServer.stop(); }

	@Test
	public void registrationSendsDeviceLineSubscribesTopicsAndRunsAgainOnTokenRefresh() throws Exception {
		// The shadow telephony values set next (serial, country and operator) are the ones
		// expected in the device line and the topics.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimSerialNumber(SSN);
		shadowOf(tm).setNetworkCountryIso("fr");
		shadowOf(tm).setNetworkOperatorName("Orange F");
		SharedPreferences iid = app.getSharedPreferences("gms_iid", Context.MODE_PRIVATE);
		// Captured before registration, so the check on LastLaunchDate proves that registration
		// wrote it.
		long before = System.currentTimeMillis();

		Robolectric.buildService(GlobGcmRegistrationIntentService.class).create().startCommand(0, 1);
		// Waits for both the server line and the flag, because the flag may lag behind the line.
		await(() -> BackendServer.deviceLines().containsKey(SSN)
				&& PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
		String token = iid.getString("token", null);
		// The fields are serial, token, the literal "null", "Android", manufacturer, model, SDK
		// level, display language and operator name. The country "fr" is absent from the line and
		// shows up only as a topic.
		assertEquals(SSN + "," + token + ",null,Android," + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.SDK_INT
				+ "," + Locale.getDefault().getDisplayLanguage() + ",Orange F", BackendServer.deviceLines().get(SSN));
		assertTrue(BackendServer.lastRequest("rpc-host.example").startsWith("https "));
		// Three topics: global, one named by the default locale, and one named by the network
		// country.
		assertEquals(new HashSet<>(Arrays.asList("/topics/global", "/topics/" + Locale.getDefault(), "/topics/fr")),
				iid.getStringSet("topics", null));
		assertTrue(app.getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS).getLong("LastLaunchDate", 0) >= before);

		// Removing the stored token forces a new one, so the later inequality check shows that a
		// refresh really replaces it.
		iid.edit().remove("token").commit();
		Robolectric.buildService(GlobGcmInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
				.create().startCommand(0, 1);
		// The refresh listener only queues a registration start; the test then runs that start by
		// hand, as the host would.
		Intent again = nextStart(GlobGcmRegistrationIntentService.class);
		Robolectric.buildService(GlobGcmRegistrationIntentService.class, again).create().startCommand(0, 1);
		await(() -> iid.getString("token", null) != null && BackendServer.deviceLines().get(SSN).contains(iid.getString("token", null)));
		assertNotEquals(token, iid.getString("token", null));

		// A token the server never got is not counted as sent
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The flag must already be true here, otherwise the later wait for false would prove
		// nothing.
		await(() -> prefs.getBoolean("sentTokenToServer", false));
		BackendServer.stop();
		try {
			iid.edit().remove("token").commit();
			Robolectric.buildService(GlobGcmRegistrationIntentService.class).create().startCommand(0, 1);
			await(() -> iid.getString("token", null) != null);
			// With the server down, the new token is stored locally but the flag turns false,
			// because sending it failed.
			await(() -> !prefs.getBoolean("sentTokenToServer", true));
		} finally {
			// Restarts the server even if a wait times out, so the rest of the class still has a
			// backend.
			BackendServer.start();
		}
	}
}
