/*
 * Exercises the notification screens and the XML-RPC client against BackendServer: the list
 * activity that loads a device's notifications, the detail activity that edits one on a map, and
 * the client's value encoding, faults and transport errors. Each test restarts the server and
 * empties the static NotificationContent collections, so items loaded in one test never show up in
 * the next. Helpers build a list with chosen device identifiers, read its rows as "location |
 * timestamp | icon" strings, open a row's detail, reach its map and marker, and wait on the main
 * looper for answers that arrive later. Save and delete return to the list through the intent the
 * finishing detail starts, and the tests reopen the list from that intent.
 */
package net.valvafen.rttraffic16.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.start_flow.UpNavigation;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCClient;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCException;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCFault;

import org.apache.http.conn.HttpHostConnectException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpNavigation.class)
public class NotificationsTest {
	/**
	 * Used to call the server directly, outside the activities, to change or read what it holds.
	 */
	static final String RPC = "http://rpc-host.example/xmlrpc-2.0/trafficrpc/server.php";
	static final String SSN1 = "8933150000000000001", SSN2 = "8933150000000000002", SSN3 = "8933150000000000003";
	/**
	 * The rows expected for SSN1, in the order the list shows them.
	 */
	static final String[] LIST1 = {"Avenue des Tilleuls, Paris | 14/03/2016 08:12:45 | ico_radar",
			"48.848 - 2.295 | 15/03/2016 17:40:02 | ico_incident_roadwork",
			"Quai des Saules, Paris | 01/02/2016 12:00:00 | ico_radar_feu",
			"Rue des Jardins, Paris | 10/03/2016 09:05:30 | ico_radar_feu"};

	@Before
	public void up() {
		// Started before every test rather than once, since some tests stop it to cut the network.
		BackendServer.start();
		NotificationContent.ITEMS.clear(); // each test as a fresh process: the sandbox keeps statics
		NotificationContent.ITEM_MAP.clear();
	}

	@After
	public void down() {
		BackendServer.stop();
	}

	/**
	 * Idles the main looper and sleeps 100 ms up to 100 times, about 10 s, then idles once more so
	 * work posted in the last round is applied before the final check. The result is returned for
	 * the caller to assert; a timeout does not fail here.
	 */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** The list opened on a device with this SIM serial, device id and Android id, once it shows these rows. */
	static NotificationListActivity list(Intent intent, String sim, String device, String androidId, String... rows) throws Exception {
		// The identifiers go on the shadows of the activity before setup runs, so they are in
		// place when the list is first loaded.
		ActivityController<NotificationListActivity> c = Robolectric.buildActivity(NotificationListActivity.class, intent);
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimSerialNumber(sim);
		tm.setDeviceId(device);
		Settings.Secure.putString(c.get().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		NotificationListActivity list = c.setup().get();
		// waitFor's result is ignored; the assertion that follows reports the rows actually shown
		// if the wait ran out.
		waitFor(() -> rows(list).equals(Arrays.asList(rows)));
		assertEquals(Arrays.asList(rows), rows(list));
		return list;
	}

	static List<String> rows(Activity list) {
		// Only child views the ListView has laid out are read, so rows off screen are not seen.
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			rows.add(text(lv.getChildAt(i), R.id.notification_location) + " | " + text(lv.getChildAt(i), R.id.notification_timestamp) + " | " + icon(lv.getChildAt(i)));
		return rows;
	}

	static String text(Object in, int id) {
		// Accepts either an activity or a view as the place to look the id up.
		return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
	}

	static String icon(View v) {
		ImageView icon = (ImageView) v.findViewById(R.id.notification_type_icon);
		// A hidden icon reads as -, a visible one as the entry name of the resource its bitmap was
		// made from, for example ico_radar.
		return icon.getVisibility() != View.VISIBLE ? "-" : v.getResources().getResourceEntryName(
				shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	static NotificationDetailActivity select(Activity list, int position) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The item click makes the list start the detail; that started intent is used to build and
		// set up the detail activity.
		lv.performItemClick(lv.getChildAt(position), position, position);
		return Robolectric.buildActivity(NotificationDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	static GoogleMap map(NotificationDetailActivity detail) {
		// The map is taken from the getMapAsync callback; the result is null if that callback has
		// not run by the time getMapAsync returns.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.notification_detail_container)
				.getChildFragmentManager().findFragmentById(R.id.notification_map)).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	static String markerIcon(NotificationDetailActivity detail) {
		// The shadow bitmap's description records how the marker icon was drawn, such as the
		// resources used and a rotate step, which tests match with a regular expression or
		// contains.
		return shadowOf(map(detail).getMarkers().get(0).getIcon().getBitmap()).getDescription();
	}

	static void drag(GoogleMap map, double lat, double lon) {
		// Replays a user drag on the first marker through the listener the detail set on the map:
		// start, move to the new position, end.
		Marker marker = map.getMarkers().get(0);
		map.getOnMarkerDragListener().onMarkerDragStart(marker);
		marker.setPosition(new LatLng(lat, lon));
		map.getOnMarkerDragListener().onMarkerDragEnd(marker);
	}

	static Intent back(Activity detail) throws Exception {
		// The detail must finish by itself, and the next activity it started must be the list;
		// that intent is returned so the caller can reopen the list as going up would.
		assertTrue(waitFor(detail::isFinishing));
		Intent up = shadowOf(detail).getNextStartedActivity();
		assertEquals(NotificationListActivity.class.getName(), up.getComponent().getClassName());
		return up;
	}

	static String localCopy() {
		// Reads the points table as PTID, PTLAT, PTLON, PTBEARFRONT, PTSPEED and PTTYPE, a space
		// after each value and "; " after each row, for example 5102 48.8511 2.2977 200 70 13; .
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("RTTRAFFICDB", 0, null);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT * FROM EVENTS_POINTS ORDER BY PTID", null)) {
			while (c.moveToNext())
				for (int i = 0; i < 6; i++) sb.append(c.getString(i)).append(i < 5 ? " " : "; ");
		}
		db.close();
		return sb.toString();
	}

	@Test
	public void listShowsTheDevicesNotificationsAndRefreshAsksAgain() throws Exception {
		NotificationListActivity list = list(null, SSN1, null, null, LIST1);
		// Cancels the first SSN1 item straight on the server, so only a refresh can show the
		// change.
		new XMLRPCClient(URI.create(RPC), true)
				.callEx("rttraffic.CancelUserNotif", new Object[] {new Object[] {"5101", SSN1}}); // from elsewhere
		shadowOf(list).clickMenuItem(R.id.refresh_item);
		// After the refresh the first of the four rows is gone.
		assertTrue(waitFor(() -> rows(list).equals(Arrays.asList(LIST1).subList(1, 4))));
		BackendServer.stop(); // no network: the user is told, the rows stay
		shadowOf(list).clickMenuItem(R.id.refresh_item);
		// The failure toast names the host that could not be reached; only its start is compared.
		assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot connect to rpc.traffic-service.example")));
		assertEquals(Arrays.asList(LIST1).subList(1, 4), rows(list));
	}

	@Test
	public void ssnFallsBackToDeviceIdThenAndroidId() throws Exception {
		// With no SIM serial, the device id SSN2 is expected to select these four rows.
		list(null, null, SSN2, SSN3, "Boulevard du Midi, Paris | 16/03/2016 07:48:00 | ico_incident_accident",
				"48.85 - 2.292 | 20/01/2016 10:10:10 | ico_radar_feu",
				"Rue des Jardins, Paris | 12/03/2016 14:30:00 | ico_incident_other",
				"48.844 - 2.289 | 13/03/2016 06:00:00 | ico_segment");
		// With neither SIM nor device id the Android id SSN3 is used; it has no notifications, so
		// one placeholder row appears with no time stamp and a hidden icon.
		NotificationListActivity none = list(null, null, null, SSN3, "You have sent no alert yet |  | -");
		ListView lv = (ListView) none.findViewById(android.R.id.list);
		// Clicking the placeholder must start no activity.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertNull(shadowOf(none).getNextStartedActivity());
		shadowOf((TelephonyManager) none.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(SSN1); // a SIM put in
		shadowOf(none).clickMenuItem(R.id.refresh_item); // the empty row's view is reused, its icon shown again
		assertTrue(waitFor(() -> rows(none).equals(Arrays.asList(LIST1))));
	}

	@Test
	public void detailShowsTheItemOnTheMapFollowsBearingAndDragAndSpeedOnlyForType13() throws Exception {
		NotificationListActivity list = list(null, SSN1, null, null, LIST1);
		// Row 1 has coordinates instead of an address as its location text.
		NotificationDetailActivity d = select(list, 1);
		SeekBar bearing = (SeekBar) d.findViewById(R.id.notification_bearing);
		// The bearing text is the seek bar progress plus one, so progress 89 reads 90°; the speed
		// spinner is hidden for this type.
		assertEquals("15/03/2016 17:40:02 | 48.848 - 2.295 | 89 90° | Roadworks " + View.GONE, text(d, R.id.notification_timestamp) + " | "
				+ text(d, R.id.notification_location) + " | " + bearing.getProgress() + " " + text(d, R.id.bearing_value) + " | "
				+ ((Spinner) d.findViewById(R.id.notification_type)).getSelectedItem() + " " + d.findViewById(R.id.notification_speed).getVisibility());
		GoogleMap map = map(d);
		Marker marker = map.getMarkers().get(0);
		// The marker keeps the full latitude while the row showed three decimals; with no address
		// the title is Unknown address, and the circle radius is 500.0 m.
		assertEquals("48.8481 2.295 Unknown address 500.0", marker.getPosition().latitude + " " + marker.getPosition().longitude
				+ " " + marker.getTitle() + " " + map.getCircles().get(0).getRadius());
		// (?s) lets .* cross line breaks in the description; the icon must draw the type picture,
		// then the bearing arrow, then rotate by the bearing.
		assertTrue(markerIcon(d).matches("(?s).*map_roadworks.*event_bearing.*rotate 90\\.0.*"));
		// Progress 199 gives 200° and a marker rotated by 200.0, the same plus-one rule.
		bearing.setProgress(199);
		assertEquals("200°", text(d, R.id.bearing_value));
		assertTrue(markerIcon(d).contains("rotate 200.0"));
		// Dragging to 48.8511, 2.2977 rewrites the location text rounded to three decimals, 48.851
		// - 2.298.
		drag(map, 48.8511, 2.2977);
		assertEquals("48.851 - 2.298", text(d, R.id.notification_location));

		// Row 0 has a type that shows the speed spinner, preset to 50, and its address becomes the
		// marker title.
		d = select(list, 0);
		assertEquals(View.VISIBLE + " 50 Avenue des Tilleuls, Paris", d.findViewById(R.id.notification_speed).getVisibility() + " "
				+ ((Spinner) d.findViewById(R.id.notification_speed)).getSelectedItem() + " " + map(d).getMarkers().get(0).getTitle());
		d = select(list, 2); // type 1 from SCDB: not a type the spinner offers
		assertEquals(View.GONE + " map_light", d.findViewById(R.id.notification_speed).getVisibility() + " " + icon(d.getWindow().getDecorView()));
		assertTrue(markerIcon(d).contains("map_light"));
		// Items whose type or speed is not a number fall back to the cancel_notif picture on both
		// screen and marker; the ids 901 and 90 keep the two cases apart.
		for (String[] typeSpeed : new String[][] {{"1", ""}, {"", "0"}}) { // a speed or a type that is no number
			NotificationContent.addItem(new NotificationContent.NotificationItem("90" + typeSpeed[0], "", typeSpeed[0], "Rue X", "user", typeSpeed[1], "48.85", "2.29", "90", SSN1));
			// The detail is opened directly by item_id, which must already be in
			// NotificationContent.
			d = Robolectric.buildActivity(NotificationDetailActivity.class, new Intent().putExtra("item_id", "90" + typeSpeed[0])).setup().get();
			assertTrue(icon(d.getWindow().getDecorView()).equals("cancel_notif") && markerIcon(d).contains("cancel_notif"));
		}
	}

	@Test
	public void saveAndDeleteGoBackToTheChangedList() throws Exception {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("RTTRAFFICDB", 0, null);
		// Created by the test before any activity runs, with two points whose PTID match list
		// items, so the checks can see which row a save rewrites and which a delete removes.
		db.execSQL("CREATE TABLE EVENTS_POINTS (PTID, PTLAT, PTLON, PTBEARFRONT, PTSPEED, PTTYPE)"); // the map's copy of the points
		db.execSQL("INSERT INTO EVENTS_POINTS VALUES ('5102', '48.8481', '2.295', '90', '0', '15'), ('5104', '48.855', '2.293', '45', '0', '14')");
		db.close();
		NotificationDetailActivity d = select(list(null, SSN1, null, null, LIST1), 1);
		// Position, bearing, type and speed are all changed before saving; the idle lets the
		// spinners' selection callbacks run.
		drag(map(d), 48.8511, 2.2977);
		((SeekBar) d.findViewById(R.id.notification_bearing)).setProgress(199);
		((Spinner) d.findViewById(R.id.notification_type)).setSelection(3);
		((Spinner) d.findViewById(R.id.notification_speed)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(d).clickMenuItem(R.id.save_changes);
		// Saving must move the edited row to the dragged position with the ico_radar picture while
		// keeping its time stamp.
		String saved = "48.851 - 2.298 | 15/03/2016 17:40:02 | ico_radar";
		NotificationListActivity list = list(back(d), SSN1, null, null, LIST1[0], saved, LIST1[2], LIST1[3]);
		// Only 5102 is rewritten, with speed 70 and type 13 from selection 3 of each spinner; 5104
		// is untouched.
		assertEquals("5102 48.8511 2.2977 200 70 13; 5104 48.855 2.293 45 0 14; ", localCopy());

		// Deleting row 3 drops it from the list and its point 5104 from the local copy.
		d = select(list, 3);
		shadowOf(d).clickMenuItem(R.id.delete_item);
		list(back(d), SSN1, null, null, LIST1[0], saved, LIST1[2]);
		assertEquals("5102 48.8511 2.2977 200 70 13; ", localCopy());
		// Save and delete must each have reached their host over https.
		assertTrue(BackendServer.lastRequest("rpc.notification-host.example").startsWith("https ") && BackendServer.lastRequest("rpc.traffic-service.example").startsWith("https "));
	}

	@Test
	public void refusalsToastAndCancelGoesBackWithoutARequest() throws Exception {
		NotificationListActivity list = list(null, SSN1, null, null, LIST1);
		// Two details on the same item: one deletes it, so the stale one is refused by the server
		// on both save and delete and stays open.
		NotificationDetailActivity stale = select(list, 3), other = select(list, 3);
		shadowOf(other).clickMenuItem(R.id.delete_item);
		back(other);
		shadowOf(stale).clickMenuItem(R.id.save_changes);
		assertTrue(waitFor(() -> "Impossible to save your changes. Try later!".equals(ShadowToast.getTextOfLatestToast())));
		shadowOf(stale).clickMenuItem(R.id.delete_item);
		assertTrue(waitFor(() -> "Impossible to cancel this request. Try later!".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(stale.isFinishing());

		// Cancel drops the type change; the reopened list has three rows because item 3 was
		// deleted above.
		NotificationDetailActivity edited = select(list, 1);
		((Spinner) edited.findViewById(R.id.notification_type)).setSelection(3);
		shadowOf(edited).clickMenuItem(R.id.cancel_changes);
		assertTrue(edited.isFinishing()); // at once: no reply awaited
		list(back(edited), SSN1, null, null, LIST1[0], LIST1[1], LIST1[2]);

		NotificationDetailActivity offline = select(list, 0);
		BackendServer.stop(); // no network: save and delete say they failed
		shadowOf(offline).clickMenuItem(R.id.save_changes);
		assertTrue(waitFor(() -> "Impossible to save your changes. Try later!".equals(ShadowToast.getTextOfLatestToast())));
		shadowOf(offline).clickMenuItem(R.id.delete_item);
		assertTrue(waitFor(() -> "Impossible to cancel this request. Try later!".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void replyAfterTheDetailIsLeftIsDropped() throws Exception {
		NotificationListActivity list = list(null, SSN1, null, null, LIST1);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The delete is sent, then the detail is destroyed before its answer comes back.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ActivityController<NotificationDetailActivity> c = Robolectric.buildActivity(NotificationDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		shadowOf(c.get()).clickMenuItem(R.id.delete_item);
		c.pause().stop().destroy(); // left before the reply
		// Waits until no XMLRPCMethod thread of the detail fragment is alive, so the call has
		// ended while nothing is left to show its reply.
		assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NotificationDetailFragment.XMLRPCMethod)));
		// The delete still reached the server: SSN1 now holds three notifications instead of four.
		assertEquals(3, ((Object[]) new XMLRPCClient(URI.create(RPC), true).callEx("rttraffic.GetUserNotifs", new Object[] {new Object[] {SSN1}})).length);
	}

	/**
	 * Returns the exception a call throws; a call that succeeds fails the test.
	 */
	static XMLRPCException failure(String uri, String method, Object... params) {
		try {
			new XMLRPCClient(URI.create(uri), true).callEx(method, params);
		} catch (XMLRPCException e) {
			return e;
		}
		throw new AssertionError("no error");
	}

	@Test
	public void xmlrpcClientValuesBothWaysFaultsAndTransportErrors() throws Exception {
		XMLRPCClient client = new XMLRPCClient(URI.create(RPC), true);
		// strings, doubles and ints in a nested array as the server reads them; a string, arrays of strings back
		assertEquals("Ok", client.callEx("rttraffic.SaveUserNotif", new Object[] {new Object[] {"5204", SSN2, 48.8451, 2.2891, 275, "13", "90"}}));
		Object[] lines = (Object[]) client.callEx("rttraffic.GetUserNotifs", new Object[] {new Object[] {SSN2}});
		// Each returned line is a quoted, comma-separated record; splitting on ',' exposes its
		// fields, of which 1, 2, 3, 5 and 15 must hold the values saved above.
		String[] f = ((String) lines[3]).split("','");
		assertEquals("4 48.8451 2.2891 275 13 90", lines.length + " " + f[1] + " " + f[2] + " " + f[3] + " " + f[5] + " " + f[15]);
		String device = "8933150000000000009,tok&<en>,aaid,Android,maker,model,19,fr,AT&T"; // a list; markup escaped
		assertEquals("Ok", client.callEx("rttraffic.setGCMid", new Object[] {Arrays.asList(device)}));
		// The server must have kept the line exactly, so the ampersand and angle brackets went out
		// escaped and came back intact.
		assertEquals(device, BackendServer.deviceLines().get("8933150000000000009"));

		// a <fault> (struct of int code and string) as XMLRPCFault; an HTTP error is no fault
		XMLRPCFault fault = (XMLRPCFault) failure(RPC, "rttraffic.SaveUserNotif", new byte[] {1, 2});
		// A byte array is sent as base64, which the server answers with a fault whose int code and
		// message naming base64 are both checked.
		assertTrue(fault.getFaultCode() + fault.getFaultString(), fault.getFaultCode() == -32602 && fault.getFaultString().contains("base64"));
		// A path the server does not know gives HTTP 404, reported as a plain XMLRPCException
		// whose message carries the status.
		XMLRPCException e = failure("http://rpc-host.example/server.php", "rttraffic.GetUserNotifs", SSN2);
		assertFalse(e instanceof XMLRPCFault);
		assertTrue(e.getMessage(), e.getMessage().contains("404"));

		// a dead host keeps its cause
		InetAddress here = InetAddress.getByName("rpc-host.example");
		int port;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so the call below is refused and the exception must keep that connection error as its
		// cause.
		try (ServerSocket free = new ServerSocket(0, 1, here)) {
			port = free.getLocalPort();
		}
		e = failure("http://" + here.getHostAddress() + ":" + port + "/", "rttraffic.GetUserNotifs", SSN2);
		assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof HttpHostConnectException);
	}
}
