/*
 * Runs the statistics screen against BackendServer, which is started before each test and stopped
 * after it. Replies arrive on other threads and are posted back, so each check goes through
 * waitFor, which steps the main looper and sleeps until a condition holds. signIn goes through the
 * login screen, and open builds the stats screen and picks a menu entry. Tests that need a user
 * sign in first. A test with no sign-in, or one whose server was restarted after signing in,
 * expects the login panel in place of the list.
 */
package net.valvafen.rttraffic16.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.account.LoginActivity;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.start_flow.UpNavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * StatsActivity against the stand-in backend (https hosts on the run-time certificate). The JDK's
 * TLS is kept free of the Conscrypt provider (conscryptMode=OFF in robolectric.properties), which
 * cannot take its curve list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpNavigation.class)
public class StatsActivityTest {

	@Before
	public void setUp() {
		BackendServer.start();
		// Retrofit hands its callbacks to the main thread only on what it takes for Android; let
		// it see the platform the app runs on, as on a phone (OkHttp keeps the JVM's sockets).
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			// A throwaway Builder makes Retrofit settle on its platform while the name reads
			// Dalvik. finally restores the real name for the rest of the JVM.
			new Retrofit.Builder();
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void usersInTheWorldShowsMapAndCountWithoutSignIn() throws Exception {
		StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
		TextView count = (TextView) stats.findViewById(R.id.glubbers);
		// No sign-in is needed here. The wait ends once the content is shown and the count has
		// text.
		waitFor(() -> stats.findViewById(R.id.gs_content).getVisibility() == View.VISIBLE && count.length() > 0);

		assertEquals(View.GONE, stats.findViewById(R.id.gs_loader).getVisibility());
		assertNotNull(((ImageView) stats.findViewById(R.id.glubbersMap)).getDrawable());
		assertEquals("3", count.getText().toString());

		// The home button goes up through NavUtils, which UpNavigation makes start the map and
		// finish this screen.
		shadowOf(stats).clickMenuItem(android.R.id.home);
		assertEquals(GlobMap.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
		assertTrue(stats.isFinishing());
	}

	@Test
	public void topTenRanksCardsWithLocaleDistancesAndOrangeLeader() throws Exception {
		signIn("alice_r", "secret1");
		// Under the German locale the thousands separator is a dot, so 2211 km shows as 2.211 km.
		// The old locale is restored in finally so later tests are not affected.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			RecyclerView list = (RecyclerView) open(R.id.topTen).findViewById(R.id.card_recycler_view);
			// Three ranked users give three cards.
			waitFor(() -> list.getChildCount() == 3);

			String[][] rows = {{"1", "chloe_t", "2.211 km"}, {"2", "alice_r", "1.523 km"}, {"3", "bruno_m", "842 km"}};
			for (int i = 0; i < rows.length; i++) {
				View card = list.getChildAt(i);
				assertEquals(rows[i][0], text(card, R.id.rank));
				assertEquals(rows[i][1], text(card, R.id.pseudo));
				assertEquals(rows[i][2], text(card, R.id.distance));
				// Only the leader's card is orange; the others use the second colour.
				assertEquals(i == 0 ? Color.parseColor("#FF9900") : Color.parseColor("#607D8B"),
						((CardView) card.findViewById(R.id.rankCard)).getCardBackgroundColor().getDefaultColor());
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void overviewShowsSummaryAndNotificationCards() throws Exception {
		signIn("alice_r", "secret1");
		RecyclerView list = (RecyclerView) open(R.id.overview).findViewById(R.id.overview_recycler_view);
		// The wait covers both the number of cards and the text in them, since a card can appear
		// before its fields are filled.
		waitFor(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.notifs_total).length() > 0
				&& text(list.getChildAt(0), R.id.summary_version).length() > 0);

		View summary = list.getChildAt(0), notifs = list.getChildAt(1);
		assertEquals("1.6.2", text(summary, R.id.summary_version));
		assertEquals("1523.4", text(summary, R.id.summary_distance));
		assertEquals("55.7", text(summary, R.id.summary_avg_speed));
		// The duration is shown as hours:minutes:seconds, and the hours may go past 24.
		assertEquals("27:20:00", text(summary, R.id.summary_duration));
		assertEquals("5", text(notifs, R.id.notifs_total));
		assertEquals("1", text(notifs, R.id.notifs_canceled));
		assertEquals("3", text(notifs, R.id.notifs_confirmed));
	}

	@Test
	public void signedOutTopTenShowsLoginPanelWhoseButtonOpensLogin() throws Exception {
		// There is no signIn before this, so the top ten shows the login panel.
		StatsActivity stats = open(R.id.topTen);
		View panel = stats.findViewById(R.id.top_ten_login);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, stats.findViewById(R.id.top_ten_list).getVisibility());

		((ViewGroup) panel).getChildAt(0).performClick();
		Intent next = shadowOf(stats).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(stats.isFinishing());
	}

	@Test
	public void loginPanelWhenSignedOutOverviewOrTokenRefused() throws Exception {
		Activity overview = open(R.id.overview);
		waitFor(() -> overview.findViewById(R.id.overview_login).getVisibility() == View.VISIBLE);

		signIn("alice_r", "secret1");
		// The user is signed in, and then the server is restarted.
		BackendServer.stop();
		BackendServer.start(); // a new server state: the sign-in hash is no longer known
		// Both entries must hide their list and show their own login panel.
		for (int item : new int[] {R.id.overview, R.id.topTen}) {
			Activity stats = open(item);
			int panel = item == R.id.overview ? R.id.overview_login : R.id.top_ten_login;
			int list = item == R.id.overview ? R.id.overview_list : R.id.top_ten_list;
			waitFor(() -> stats.findViewById(panel).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, stats.findViewById(list).getVisibility());
		}
	}

	/** Signs in as a user does: types the login and password, presses the button, waits for the reply. */
	private static void signIn(String login, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) activity.findViewById(R.id.sign_email)).setText(login);
		((TextView) activity.findViewById(R.id.sign_password)).setText(password);
		activity.findViewById(R.id.sign_in_button).performClick();
		// The login screen finishes once the reply has been handled.
		waitFor(activity::isFinishing);
	}

	/** Opens the stats screen and picks a menu entry. */
	private static StatsActivity open(int item) {
		StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
		// idle lets the switch to the chosen entry run before the caller looks at the screen.
		shadowOf(stats).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return stats;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper (the fades take 400 ms) until done, for at most about 15 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round moves the looper clock 20 ms, so a 400 ms fade ends after 20 rounds. The 50
		// ms of real sleep gives the network threads time to post their replies.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so a timeout fails with this message.
		assertTrue("timed out waiting for the screen", done.getAsBoolean());
	}
}
