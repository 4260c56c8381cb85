/*
 * Drives the app's start screens through Robolectric: the map screen that asks for the privacy
 * agreement, the help pages, the sliding menu and the about screen. Each test builds its
 * activities, reads what they started from their shadows, and hands a finished screen's result
 * back to the map with receiveResult. The GlobSettings preferences carry the state between
 * screens: the privacy and WizardFinish flags decide whether a new map opens the agreement, the
 * help or nothing, and biker_mode drives two menu entries. Helpers find buttons by their shown
 * label and menu rows by packed list position.
 */
package net.valvafen.rttraffic16.start_flow;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.logic.GlobAbout;
import net.valvafen.rttraffic16.logic.GlobPrivacy;
import net.valvafen.rttraffic16.logic.Wizard;
import net.valvafen.rttraffic16.service.GlobGcmRegistrationIntentService;
import net.valvafen.rttraffic16.service.RTTTS;
import net.valvafen.rttraffic16.stats.StatsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's flow as a user meets it from the launcher; the menu is tall enough to show every entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = UpNavigation.class)
public class StartFlowTest {

	private Application app;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The screens store their flags in this file. Robolectric resets preferences between
		// tests, so each test starts with no flag set.
		settings = app.getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS);
	}

	@Test
	public void refusingOrBackingOutOfTheAgreementClosesTheApp() {
		// This is a first launch with no flags. setup runs the map through create, start and
		// resume, which both starts the services and asks for the agreement.
		GlobMap map = Robolectric.buildActivity(GlobMap.class).setup().get();
		List<String> services = new ArrayList<String>();
		// Drains every service the map started. Intents without a component are skipped so
		// getClassName is never called on null.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
			if (s.getComponent() != null)
				services.add(s.getComponent().getClassName());
		assertTrue(services.contains(RTTTS.class.getName()));
		assertTrue(services.contains(GlobGcmRegistrationIntentService.class.getName()));

		// openAgreement takes the agreement's intent off both of the map's queues, so the later
		// null check on the map sees only what the refusal started.
		GlobPrivacy agreement = openAgreement(map);
		click(agreement, R.string.privacy_refuse);
		assertTrue(agreement.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
		// The result goes back by hand; the map only reacts to the refusal once it gets it.
		shadowOf(map).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), null);
		assertTrue(map.isFinishing());
		assertFalse(settings.contains("privacy"));
		// Refusing must not go on to the help screen.
		assertNull(shadowOf(map).getNextStartedActivity());

		// This is a new map, since the first one is finishing. privacy is still absent, so it asks
		// again.
		map = Robolectric.buildActivity(GlobMap.class).setup().get();
		agreement = openAgreement(map);
		// Back gives the same outcome as refusing: the map closes on whatever code the agreement
		// set, and nothing is stored.
		agreement.onBackPressed();
		assertTrue(agreement.isFinishing());
		shadowOf(map).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), null);
		assertTrue(map.isFinishing());
		assertFalse(settings.contains("privacy"));
	}

	@Test
	public void acceptingStoresPrivacyAndTheHelpReturnsUntilFinished() {
		// The controller is kept so that the same map can be re-created later.
		ActivityController<GlobMap> first = Robolectric.buildActivity(GlobMap.class).setup();
		// Opens the agreement from the first map, then drains the services that launch started, so
		// the checks after recreate see only what the new instance starts.
		GlobPrivacy agreement = openAgreement(first.get());
		while (shadowOf(app).getNextStartedService() != null);
		// The phone turns while the agreement shows: the map is re-created without a new start.
		GlobMap map = first.recreate().get();
		// A re-created map must neither open a second agreement nor start the services again.
		assertNull(shadowOf(map).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		click(agreement, R.string.privacy_accept);
		assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
		// The result is delivered to the re-created map, the instance that is current now.
		shadowOf(map).receiveResult(agreement.getIntent(), Activity.RESULT_OK, null);
		assertFalse(map.isFinishing());
		assertTrue(settings.getBoolean("privacy", false));
		// Accepting stores privacy and moves on to the help, because WizardFinish is not set.
		assertEquals(Wizard.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// The help was left unfinished: the next launch skips the agreement and opens the help again.
		map = Robolectric.buildActivity(GlobMap.class).setup().get();
		// privacy is true and WizardFinish is absent, so the map skips the agreement and opens the
		// help directly.
		assertEquals(Wizard.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wizardPagesButtonsAndLinks() {
		// The browser is registered for https only. The market scheme is added later, so the rate
		// button is tested both without a store and with one.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewFilter("https"));
		// With checkActivities on, startActivity throws for an intent that no activity resolves,
		// so every link checked below must resolve.
		shadowOf(app).checkActivities(true);

		Wizard wizard = Robolectric.buildActivity(Wizard.class, new Intent(app, Wizard.class)).setup().get();
		Button prev = (Button) wizard.findViewById(R.id.wiz_prev);
		Button next = (Button) wizard.findViewById(R.id.wiz_next);
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		// There are five help pages. On the first page the previous button is off and the next
		// button reads Next.
		assertEquals(5, pager.getAdapter().getCount());
		assertFalse(prev.isEnabled());
		assertEquals("Next", next.getText().toString());

		// Two taps reach page 2. idle lets the pager's move and the button update run before prev
		// is read.
		next.performClick();
		next.performClick();
		idle();
		assertTrue(prev.isEnabled());
		prev.performClick();
		idle();
		// The test goes back to index 1, then forward again to page 2, where the first link is.
		assertEquals(1, pager.getCurrentItem());
		next.performClick();
		idle();
		assertLink(wizard, R.string.wizard_vip, "https://vip.example/#utm_source=android_app&utm_medium=wizard");

		// Page 3 holds two links.
		next.performClick();
		idle();
		assertLink(wizard, R.string.wizard_facebook, "https://www.facebook.com/example-page/");
		assertLink(wizard, R.string.wizard_gplus, "https://plus.google.com/communities/000000000000000000000");

		next.performClick();
		idle();
		// Page 4 is the last one, so next turns into Finish.
		assertEquals("Finish", next.getText().toString());
		// No store on the phone: the tap is ignored; with one, it opens the app's page.
		click(wizard, R.string.wizard_rate);
		assertNull(shadowOf(wizard).getNextStartedActivity());
		// Once a market view intent resolves, the same tap starts it.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewFilter("market"));
		assertLink(wizard, R.string.wizard_rate, "market://details?id=net.valvafen.rttraffic16");

		// The flag is written only by the finish tap.
		assertFalse(settings.contains("WizardFinish"));
		next.performClick();
		assertTrue(settings.getBoolean("WizardFinish", false));
		// Finishing opens the map and closes the help. With both flags set, later launches go
		// straight to the map.
		assertEquals(GlobMap.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void menuShowsBothSectionsAndOpensItsScreens() {
		// startedMap sets both flags, so the map opens with nothing in front of it.
		GlobMap map = startedMap();
		ExpandableListView menu = (ExpandableListView) map.findViewById(R.id.slidingmenu_view);
		// Each row holds a group title, then pairs of entry title and icon resource name. The 15
		// strings of General give (15 - 1) / 2 = 7 entries, and the 11 of Other give 5.
		String[][] entries = {
				{ "General", "Biker mode", "ic_menu_biker", "Search", "ic_menu_gps", "Night / day mode", "ic_menu_night_day",
						"Settings", "ic_menu_prefs", "Statistics", "ic_menu_stats", "Show / hide list", "ic_menu_show_hide",
						"Exit", "ic_menu_exit" },
				{ "Other", "New trip", "ic_menu_trip", "Export trip", "ic_menu_send", "Share", "ic_menu_share",
						"Donate", "ic_menu_donate", "About", "ic_menu_about" } };
		assertEquals(2, menu.getExpandableListAdapter().getGroupCount());
		for (int g = 0; g < 2; g++) {
			// Group headers are plain TextViews, found by their flat position.
			View header = row(menu, ExpandableListView.getPackedPositionForGroup(g));
			assertEquals(entries[g][0], ((TextView) header).getText().toString());
			assertEquals((entries[g].length - 1) / 2, menu.getExpandableListAdapter().getChildrenCount(g));
			// c walks the pairs: entry c has its title at 2c + 1 and its icon at 2c + 2.
			for (int c = 0; 2 * c + 1 < entries[g].length; c++)
				assertEntry(menu, g, c, entries[g][2 * c + 1], entries[g][2 * c + 2]);
		}

		// Entry 4 of General (Statistics) and entry 4 of Other (About) each start their own
		// screen.
		assertEquals(StatsActivity.class.getName(), select(map, 0, 4).getComponent().getClassName());
		assertEquals(GlobAbout.class.getName(), select(map, 1, 4).getComponent().getClassName());
		// Entry 6 of General (Exit) starts nothing and finishes the map.
		assertNull(select(map, 0, 6));
		assertTrue(map.isFinishing());
	}

	@Test
	public void bikerModeEntryFlipsTheSettingAndBack() {
		GlobMap map = startedMap();
		ExpandableListView menu = (ExpandableListView) map.findViewById(R.id.slidingmenu_view);
		// The first tap turns biker mode on. The entry then offers Map mode, and Show / hide list
		// shows its disabled icon.
		select(map, 0, 0);
		assertTrue(settings.getBoolean("biker_mode", false));
		assertEntry(menu, 0, 0, "Map mode", "ic_menu_map");
		assertEntry(menu, 0, 5, "Show / hide list", "ic_menu_show_hide_disabled");

		// A second tap undoes both changes.
		select(map, 0, 0);
		assertFalse(settings.getBoolean("biker_mode", true));
		assertEntry(menu, 0, 0, "Biker mode", "ic_menu_biker");
		assertEntry(menu, 0, 5, "Show / hide list", "ic_menu_show_hide");

		// Turned on in Settings: the menu shows it when the map is back, and when it is re-created.
		ActivityController<GlobMap> back = Robolectric.buildActivity(GlobMap.class).setup().pause();
		// The flag is written while the map is paused, so the menu can only show it after the map
		// is resumed or re-created.
		settings.edit().putBoolean("biker_mode", true).commit();
		// Step 0 resumes the paused map and step 1 re-creates it; the menu must show the new value
		// both times.
		for (int step = 0; step < 2; step++) {
			GlobMap shown = step == 0 ? back.resume().get() : back.recreate().get();
			// idle runs any posted menu refresh. The list is looked up again because recreate
			// builds a new view tree.
			idle();
			menu = (ExpandableListView) shown.findViewById(R.id.slidingmenu_view);
			assertEntry(menu, 0, 0, "Map mode", "ic_menu_map");
			assertEntry(menu, 0, 5, "Show / hide list", "ic_menu_show_hide_disabled");
		}
	}

	@Test
	public void aboutShowsTheVersion() {
		GlobAbout about = Robolectric.buildActivity(GlobAbout.class, new Intent(app, GlobAbout.class)).setup().get();
		// The about screen shows the app's version name and build number in this format.
		assertEquals("Version 2.2.3 (283)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	private GlobMap startedMap() {
		// Both flags are set before the launch, and the null check proves the map opened neither
		// the agreement nor the help.
		settings.edit().putBoolean("privacy", true).putBoolean("WizardFinish", true).commit();
		GlobMap map = Robolectric.buildActivity(GlobMap.class).setup().get();
		assertNull(shadowOf(map).getNextStartedActivity());
		return map;
	}

	private static GlobPrivacy openAgreement(GlobMap map) {
		// The agreement is started for a result. It sits in both the for-result queue and the
		// plain started queue, and both are read so that later checks on the map see only newer
		// starts.
		ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(GlobPrivacy.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(GlobPrivacy.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// The agreement is built from the very intent the map sent, so its getIntent matches when
		// it is passed to receiveResult.
		return Robolectric.buildActivity(GlobPrivacy.class, started.intent).setup().get();
	}

	/** Taps a menu entry as the list does, and returns the screen it opened, if any. */
	private static Intent select(GlobMap map, int group, int child) {
		ExpandableListView menu = (ExpandableListView) map.findViewById(R.id.slidingmenu_view);
		// The flat index counts the group headers and the children of expanded groups that come
		// before the entry.
		long packed = ExpandableListView.getPackedPositionForChild(group, child);
		int flat = menu.getFlatListPosition(packed);
		// performItemClick goes through the list's click listener with the row's view, position
		// and id, the way a touch does.
		menu.performItemClick(row(menu, packed), flat, menu.getItemIdAtPosition(flat));
		idle();
		return shadowOf(map).getNextStartedActivity();
	}

	private static View row(ExpandableListView menu, long packed) {
		// getChildAt counts from the first visible row, so the flat index is shifted by it. A row
		// that is not on screen gives null, which is why the class asks for a tall screen.
		return menu.getChildAt(menu.getFlatListPosition(packed) - menu.getFirstVisiblePosition());
	}

	private static void assertEntry(ExpandableListView menu, int group, int child, String title, String icon) {
		View row = row(menu, ExpandableListView.getPackedPositionForChild(group, child));
		assertEquals(title, ((TextView) row.findViewById(R.id.slidingmenu_item_title)).getText().toString());
		// Robolectric records the resource each drawable was made from. Icons are therefore
		// compared by resource entry name.
		int shown = shadowOf(((ImageView) row.findViewById(R.id.slidingmenu_item_icon)).getDrawable()).getCreatedFromResId();
		assertEquals(icon, menu.getResources().getResourceEntryName(shown));
	}

	private static void assertLink(Activity activity, int label, String uri) {
		click(activity, label);
		// The link must have started a view intent with exactly this URI.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(uri, opened.getDataString());
	}

	private static void click(Activity activity, int label) {
		// Searches the whole window for a Button showing the label's text. A missing button gives
		// null and fails the test; a hidden one fails isShown.
		View button = find(activity.getWindow().getDecorView(), activity.getString(label));
		assertTrue(button.isShown());
		button.performClick();
	}

	private static View find(View view, String text) {
		// The search is depth-first, so if two buttons show the same text, the first in tree order
		// wins.
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static IntentFilter viewFilter(String scheme) {
		// startActivity only matches filters that carry the default category, so it is added along
		// with the single scheme.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		return filter;
	}

	private static void idle() {
		// Runs every task posted to the main looper, such as page changes and menu refreshes.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
