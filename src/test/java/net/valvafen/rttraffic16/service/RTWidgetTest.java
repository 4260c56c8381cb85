/*
 * Places RTWidget instances through the shadow widget manager, runs the UpdateService starts that
 * placement or a tap records, and reads the graph image and message text from each widget's views.
 * A fetched city graph is cached in an app file named WidgetGraph plus the city; with the server
 * down, that cache fills the widget, and without it the widget shows an error text. nextStart and
 * await are package-visible and are also used by the registration test.
 */
package net.valvafen.rttraffic16.service;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.logic.RTPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget as the launcher drives it: placed, updated by its service, tapped. */
@RunWith(RobolectricTestRunner.class)
public class RTWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the widget manager, used to create widgets and to read back the views the app
	 * pushed to them.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@BeforeClass public static void startServer() { BackendServer.start(); }
	@AfterClass public static void stopServer() { BackendServer.stop(); }

	@Test
	public void placedWidgetShowsCityGraphOpensMapAndRefreshesByHand() throws Exception {
		// Creating the widget records a start of UpdateService, which runUpdateService then runs.
		int id = widgets.createWidget(RTWidget.class, R.layout.widget_message);
		runUpdateService();
		await(() -> graph(id) != null);
		assertEquals(240, graph(id).getIntrinsicWidth());
		assertEquals("", message(id));
		// No city has been chosen, and the cache file is WidgetGraphidf.
		assertTrue(Arrays.asList(app.fileList()).contains("WidgetGraphidf"));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// An automatic update does not vibrate; only the manual refresh below does, for 50 ms.
		assertFalse(shadowOf(vibrator).isVibrating());

		widgets.getViewFor(id).findViewById(R.id.icon).performClick();
		assertEquals(GlobMap.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
		// The refresh button's start carries Manual = "y", which is what makes that run vibrate.
		assertEquals("y", runUpdateService().getStringExtra("Manual"));
		await(() -> shadowOf(vibrator).isVibrating());
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void serverDownShowsCachedGraphElseErrorText() throws Exception {
		int first = widgets.createWidget(RTWidget.class, R.layout.widget_message);
		runUpdateService();
		// This first run, with the server up, fetches the graph and writes the cache that the next
		// widget depends on.
		await(() -> graph(first) != null);
		BackendServer.stop();
		try {
			int cached = widgets.createWidget(RTWidget.class, R.layout.widget_message);
			runUpdateService();
			await(() -> graph(cached) != null);
			// The second widget gets its graph from the cache, and the message stays empty, as
			// after a download.
			assertEquals("", message(cached));

			// No graph for lyon was ever cached, so with the server down this widget has nothing
			// to show.
			app.getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS).edit().putString("widget_city", "lyon").commit();
			int none = widgets.createWidget(RTWidget.class, R.layout.widget_message);
			runUpdateService();
			await(() -> message(none).length() > 0);
			assertEquals("Error while downloading graph...", message(none));
			assertNull(graph(none));
		} finally {
			BackendServer.start();
		}
	}

	@Test
	public void changingWidgetCityInSettingsPushesItsGraph() throws Exception {
		int id = widgets.createWidget(RTWidget.class, R.layout.widget_message);
		// The placement start is consumed and never run, so the only graph fetched later belongs
		// to the city picked in settings.
		nextStart(RTWidget.UpdateService.class);
		RTPreferences settings = Robolectric.buildActivity(RTPreferences.class).setup().get();
		// Clicking the preference opens its list dialog, and idling the main looper lets the
		// dialog show before its list is used.
		settings.findPreference("widget_city").performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		// Entry 1 is the city whose cache file the later check finds, WidgetGraphlyon.
		shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();

		runUpdateService();
		await(() -> graph(id) != null);
		assertTrue(Arrays.asList(app.fileList()).contains("WidgetGraphlyon"));
		// The idf graph file is absent because the placement start was skipped rather than run.
		assertFalse(Arrays.asList(app.fileList()).contains("WidgetGraphidf"));
	}

	/** The next start of that service recorded by the host (other services started meanwhile are skipped). */
	static Intent nextStart(Class<?> service) {
		// Pulls recorded starts until one names the service; starts of other services are used up
		// on the way and lost. When the queue runs empty, it fails with an AssertionError.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				return i;
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** Runs the update service from its recorded start, as the host would. */
	private Intent runUpdateService() {
		// Returns the start intent so callers can check its extras, such as Manual.
		Intent start = nextStart(RTWidget.UpdateService.class);
		Robolectric.buildService(RTWidget.UpdateService.class, start).create().startCommand(0, 1);
		return start;
	}

	private Drawable graph(int id) {
		// getDrawable stays null until the service has set a graph on the view.
		return ((ImageView) widgets.getViewFor(id).findViewById(R.id.graph)).getDrawable();
	}

	private String message(int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.message)).getText().toString();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Tests the condition before the first sleep, then retries up to 100 times, 100 ms apart
		// (about 10 s), idling the main looper each time so posted work runs.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
