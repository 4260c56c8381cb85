/*
 * Drives LoginActivity through Robolectric by setting text in its fields and clicking its buttons,
 * then checks the screen, the private GlobSettings preferences, the app's broadcasts and the last
 * request BackendServer recorded. One BackendServer serves the whole class, while each test gets a
 * fresh activity, built only after a fake contacts provider is registered and the SIM serial is
 * set. Answers arrive some time after the click, so done() polls the progress panel until it
 * hides, and the suggestion test polls the field adapters the same way. Forms refused by the field
 * checks never show that panel, which assertNoRequest relies on.
 */
package net.valvafen.rttraffic16.account;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.List;

import net.valvafen.rttraffic16.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, register and lost password of LoginActivity, typed and clicked as a user would, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** The phone's contacts, for the e-mail suggestions. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, projection, selection and sort order and always answers the same two
		 * e-mail rows in the single Email.DATA column, so every suggestion list is expected to
		 * hold exactly two entries, the second of which the suggestion test checks.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
			c.addRow(new Object[] {"dora@example.org"});
			c.addRow(new Object[] {"eric@example.org"});
			return c;
		}
		/**
		 * The provider is read-only: inserts, deletes and updates change nothing and report
		 * nothing done.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Given to the telephony shadow before each activity is built; a successful sign-in must store
	 * this exact serial under the ssn key.
	 */
	private static final String SIM = "8933150000000000042";
	/**
	 * Rebuilt in open() for every test; the register test replaces it with a second instance
	 * partway through.
	 */
	private LoginActivity activity;

	/**
	 * One server for all tests of the class, stopped after the last one.
	 */
	@BeforeClass
	public static void startServer() {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	@Before
	public void open() {
		// The provider and the SIM serial are put in place before setup, so they are already there
		// whenever the activity reads contacts or the serial.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		shadowOf(application().getSystemService(TelephonyManager.class)).setSimSerialNumber(SIM);
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void signInStoresTheSessionAndCloses() throws Exception {
		// A user name instead of an e-mail is accepted in the sign-in field and is stored as typed
		// under register.
		type(R.id.sign_email, "alice_r");
		type(R.id.sign_password, "secret1");
		click(R.id.sign_in_button);
		done();

		assertTrue(activity.isFinishing());
		SharedPreferences p = settings();
		assertEquals("alice_r", p.getString("register", null));
		assertEquals("secret1", p.getString("password", null));
		assertEquals(SIM, p.getString("ssn", null));
		// The hash is checked only for form: exactly 32 lower-case hex digits.
		assertTrue(p.getString("user_hash", "").matches("[0-9a-f]{32}"));
		assertEquals("101", p.getString("user_id", null));
		assertEquals(1523.4f, p.getFloat("user_distance", 0), 0.001f);
		assertEquals(98400, p.getLong("user_time", 0));
		assertEquals(320, p.getLong("user_points", 0));
		// The PROCESSED broadcast must be the last one sent, carry the stored hash and user id,
		// and be limited to this app's package.
		List<Intent> sent = shadowOf(application()).getBroadcastIntents();
		Intent processed = sent.get(sent.size() - 1);
		assertEquals("com.glob.login.PROCESSED", processed.getAction());
		assertEquals(p.getString("user_hash", null), processed.getStringExtra("authHash"));
		assertEquals("101", processed.getStringExtra("authUserId"));
		assertEquals(activity.getPackageName(), processed.getPackage());
		// The recorded request line must start with https and must not contain the password in
		// plain text.
		String request = BackendServer.lastRequest("remote.example");
		assertTrue(request, request.startsWith("https ") && !request.contains("secret1"));
	}

	@Test
	public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
		type(R.id.sign_email, "alice@example.org");
		type(R.id.sign_password, "secret2");
		click(R.id.sign_in_button);
		done();

		// A refused sign-in keeps the activity open, puts the error on the e-mail field and writes
		// neither preferences nor broadcasts.
		assertFalse(activity.isFinishing());
		assertError(R.id.sign_email, R.string.error_wrong_email_pass);
		assertTrue(settings().getAll().isEmpty());
		assertTrue(shadowOf(application()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void registerCreatesTheUserOnceThenRefusesIt() throws Exception {
		// After creating, the result panel shows create_result, and the e-mail, not the user name,
		// is stored under register along with the password.
		register("dan_k", "dan@example.org", "pass5");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_result).getVisibility());
		assertEquals(activity.getString(R.string.create_result), text(R.id.login_result));
		assertEquals("dan@example.org", settings().getString("register", null));
		assertEquals("pass5", settings().getString("password", null));
		String request = BackendServer.lastRequest("remote.example");
		assertTrue(request, request.startsWith("https ") && !request.contains("pass5"));

		// A second activity instance tries the same user name with another e-mail; the refusal
		// lands on the e-mail field and the result panel stays hidden.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		register("dan_k", "daniel@example.org", "other5");
		assertError(R.id.create_email, R.string.register_user_already_exists);
		assertEquals(View.GONE, activity.findViewById(R.id.login_result).getVisibility());
	}

	@Test
	public void lostPasswordForKnownAndUnknownEmail() throws Exception {
		// An unknown address gets an inline error and no result panel; the same field is then
		// reused for a known address, which shows reset_result.
		click(R.id.goto_lost_pass);
		type(R.id.reset_email, "nobody@example.org");
		click(R.id.reset_button);
		done();
		assertError(R.id.reset_email, R.string.error_email_not_found);
		assertEquals(View.GONE, activity.findViewById(R.id.login_result).getVisibility());

		type(R.id.reset_email, "bruno@example.org");
		click(R.id.reset_button);
		done();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_result).getVisibility());
		assertEquals(activity.getString(R.string.reset_result), text(R.id.login_result));
		assertTrue(BackendServer.lastRequest("remote.example").startsWith("https "));
	}

	@Test
	public void fieldChecksSendNoRequest() {
		// No done() here: each click idles the main looper, and refused forms start no request.
		// Empty fields give field_required, and the short values typed next must fail the format
		// checks.
		click(R.id.sign_in_button);
		assertError(R.id.sign_email, R.string.error_field_required);
		assertError(R.id.sign_password, R.string.error_field_required);
		type(R.id.sign_email, "dora");
		type(R.id.sign_password, "abcd");
		click(R.id.sign_in_button);
		assertError(R.id.sign_email, R.string.error_invalid_email);
		assertError(R.id.sign_password, R.string.error_invalid_password);
		assertNoRequest();

		// On the register form the errors on all three fields are set by one click, and a later
		// click clears an error that no longer applies, which assertError with 0 checks for the
		// pseudo.
		click(R.id.goto_register);
		type(R.id.create_pseudo, "dora");
		type(R.id.create_email, "dora.example.org");
		click(R.id.create_button);
		assertError(R.id.create_pseudo, R.string.error_field_required);
		assertError(R.id.create_email, R.string.error_invalid_email);
		assertError(R.id.create_password, R.string.error_field_required);
		type(R.id.create_pseudo, "dora_b");
		type(R.id.create_email, "");
		type(R.id.create_password, "abcd");
		click(R.id.create_button);
		assertError(R.id.create_pseudo, 0);
		assertError(R.id.create_email, R.string.error_field_required);
		assertError(R.id.create_password, R.string.error_invalid_password);
		assertNoRequest();

		click(R.id.goto_sign_in);
		click(R.id.goto_lost_pass);
		click(R.id.reset_button);
		assertError(R.id.reset_email, R.string.error_field_required);
		type(R.id.reset_email, "dora.example.org");
		click(R.id.reset_button);
		assertError(R.id.reset_email, R.string.error_invalid_email);
		assertNoRequest();
		// None of the refused forms may have written preferences.
		assertTrue(settings().getAll().isEmpty());
	}

	@Test
	public void contactsEmailsAreSuggestedInTheThreeEmailFields() throws Exception {
		// Each adapter is set some time after the activity opens, so it is polled up to 200 times
		// 50 ms, idling the main looper each round so the loaded contacts reach the field.
		for (int id : new int[] {R.id.sign_email, R.id.create_email, R.id.reset_email}) {
			AutoCompleteTextView field = activity.findViewById(id);
			for (int i = 0; i < 200 && field.getAdapter() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull("no suggestions", field.getAdapter());
			assertEquals(2, field.getAdapter().getCount());
			assertEquals("eric@example.org", field.getAdapter().getItem(1));
		}
	}

	/**
	 * Opens the register form, fills all three fields, sends it and waits for the answer; callers
	 * check the outcome.
	 */
	private void register(String pseudo, String email, String password) throws Exception {
		click(R.id.goto_register);
		type(R.id.create_pseudo, pseudo);
		type(R.id.create_email, email);
		type(R.id.create_password, password);
		click(R.id.create_button);
		done();
	}

	private void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idling the main looper after the click runs what the click posted, so field errors and panel
	 * changes are visible at once.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A message id of 0 means the field must have no error; any other id must match the shown
	 * error text exactly.
	 */
	private void assertError(int field, int message) {
		CharSequence error = ((TextView) activity.findViewById(field)).getError();
		if (message == 0)
			assertNull(error);
		else
			assertEquals(activity.getString(message), String.valueOf(error));
	}

	/** A request shows the progress panel at once; a refused form leaves it hidden. */
	private void assertNoRequest() {
		assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
	}

	/** Waits for the request started by the last click to come back to the screen. */
	private void done() throws InterruptedException {
		View progress = activity.findViewById(R.id.login_progress);
		// At most 200 rounds of 50 ms, the 10 s named in the failure message; each round idles the
		// main looper so the posted answer reaches the views. If the panel is already hidden the
		// loop never runs and the check passes at once.
		for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("no answer in 10 s", View.GONE, progress.getVisibility());
	}

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Every preference assertion reads this private file, where the activity is expected to keep
	 * its session.
	 */
	private static SharedPreferences settings() {
		return application().getSharedPreferences("GlobSettings", Context.MODE_PRIVATE);
	}
}
