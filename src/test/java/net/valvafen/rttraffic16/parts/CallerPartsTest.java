/*
 * Checks parts that callers reach directly: the destination history database adapter, the
 * IRTInfoCallback binder stub and proxy, and the touch order of GlobRelativeLayout in GlobMap. The
 * destination tests fill the app database and read results back through rows(), which turns each
 * cursor row into name|kind|stamp text and closes the cursor. The callback test sends filled
 * objects through a proxy whose binder forwards to a local stub, so every call is written to and
 * read back from a Parcel. The layout test wires a gesture listener, a gesture detector and a
 * child touch listener, then records the order in which one down and one up reach them.
 */
package net.valvafen.rttraffic16.parts;

import android.database.Cursor;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.gps.GlobRelativeLayout;
import net.valvafen.rttraffic16.interfaces.ExpInfo;
import net.valvafen.rttraffic16.interfaces.HotPointInfo;
import net.valvafen.rttraffic16.interfaces.IRTInfoCallback;
import net.valvafen.rttraffic16.interfaces.RTInfo;
import net.valvafen.rttraffic16.logic.GlobDestinationDbAdapter;
import net.valvafen.rttraffic16.rest.GlobRest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The parts that callers use directly: destination history, binder callbacks, gesture layout. */
@RunWith(RobolectricTestRunner.class)
public class CallerPartsTest {

	/**
	 * Reads columns 1, 2 and 3 of every row; column 3 is the time stamp for saved rows and the
	 * icon, possibly empty, for place results. The cursor is closed here, so other columns must be
	 * read first.
	 */
	private static List<String> rows(Cursor c) {
		List<String> out = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			out.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
		c.close();
		return out;
	}

	@Test
	public void destinationHistoryKeepsOneHomeAndWorkAndSearches() {
		GlobDestinationDbAdapter db = new GlobDestinationDbAdapter(RuntimeEnvironment.getApplication()).open();
		// A positive id means the insert worked; the second home below replaces this one.
		assertTrue(db.createDestination("1 Rue Ancienne", "home", "2024-01-01 08:00:00", 48.80, 2.20) > 0);
		db.createDestination("5 Avenue des Tilleuls", "home", "2024-01-02 08:00:00", 48.85, 2.29);
		db.createDestination("Boulevard du Midi", "work", "2024-01-03 08:00:00", 48.86, 2.30);
		String stop1 = null;
		// Stop 10 is created first and Stop 1 last, so stop1 ends as the id of the row with the
		// oldest stamp; days are zero-padded so the stamps order correctly as text.
		for (int d = 10; d >= 1; d--)
			stop1 = "" + db.createDestination("Stop " + d + " Quai des Saules", "history", "2024-05-" + (d < 10 ? "0" : "") + d + " 09:00:00", 48.0, 2.0);

		// a new home replaced the old one; history rows were added
		assertEquals(Arrays.asList("5 Avenue des Tilleuls|home|2024-01-02 08:00:00"), rows(db.searchDestination("Tilleuls", false, null)));
		assertEquals(0, rows(db.searchDestination("Ancienne", false, null)).size());
		// A quoted search text is matched against the time stamp too, picking the work row by its
		// date.
		assertEquals(Arrays.asList("Boulevard du Midi|work|2024-01-03 08:00:00"), rows(db.searchDestination("\"2024-01-03\"", false, null)));
		assertEquals(10, rows(db.searchDestination("Saules", false, null)).size());

		// favourites: work and home first, then the newest history, 10 rows at most
		List<String> fav = rows(db.searchDestination(null, true, null));
		// Ten rows: work, home, then the eight newest history rows, Stop 10 down to Stop 3.
		assertEquals(10, fav.size());
		assertEquals("Boulevard du Midi|work|2024-01-03 08:00:00", fav.get(0));
		assertEquals("5 Avenue des Tilleuls|home|2024-01-02 08:00:00", fav.get(1));
		assertEquals("Stop 10 Quai des Saules|history|2024-05-10 09:00:00", fav.get(2));
		assertEquals("Stop 3 Quai des Saules|history|2024-05-03 09:00:00", fav.get(9));

		// a new time stamp moves the oldest history up; unknown rows are not updated or deleted
		assertTrue(db.updateDestinationTs(stop1, "2024-06-01 09:00:00"));
		// Giving Stop 1 the newest stamp moves it to index 2, right after work and home.
		assertEquals("Stop 1 Quai des Saules|history|2024-06-01 09:00:00", rows(db.searchDestination(null, true, null)).get(2));
		assertFalse(db.updateDestinationTs("999999", "2024-06-01 09:00:00"));
		assertTrue(db.deleteSingleDestination(stop1));
		// The second delete of the same id finds no row and returns false, leaving nine history
		// rows.
		assertFalse(db.deleteSingleDestination(stop1));
		assertEquals(9, rows(db.searchDestination("Saules", false, null)).size());

		// clearing the history keeps home and work
		assertTrue(db.deleteAllDestinations());
		// A second clear finds no history left and returns false.
		assertFalse(db.deleteAllDestinations());
		assertEquals(Arrays.asList("Boulevard du Midi|work|2024-01-03 08:00:00", "5 Avenue des Tilleuls|home|2024-01-02 08:00:00"),
				rows(db.searchDestination(null, true, null)));
		db.close();
	}

	@Test
	public void placeResultsComeBeforeHistoryAndAnEmptySearchKeepsTheText() {
		GlobDestinationDbAdapter db = new GlobDestinationDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createDestination("Rue des Jardins 12", "history", "2024-02-01 10:00:00", 48.84, 2.28);
		String json = "["
				+ "{\"osm_id\":11,\"class\":\"highway\",\"icon\":\"road.png\",\"lat\":\"48.85\",\"lon\":\"2.29\","
				+ "\"address\":{\"road\":\"Avenue des Tilleuls\",\"postcode\":\"75016\",\"town\":\"Paris\"},\"namedetails\":{\"name\":\"D 50\"}},"
				+ "{\"osm_id\":12,\"class\":\"highway\",\"lat\":\"48.86\",\"lon\":\"2.30\","
				+ "\"address\":{\"road\":\"Quai des Saules\"},\"namedetails\":{\"name\":\"Quai des Saules\"}},"
				+ "{\"osm_id\":13,\"class\":\"amenity\",\"lat\":\"48.84\",\"lon\":\"2.28\",\"address\":{\"house_number\":\"3\","
				+ "\"road\":\"Rue des Jardins\",\"footway\":\"Passage Vert\",\"postcode\":\"75015\",\"town\":\"Paris\"},\"namedetails\":{\"operator\":\"SNCF\"}},"
				+ "{\"osm_id\":14,\"class\":\"place\",\"display_name\":\"Boulevard du Midi, Paris\",\"icon\":\"p.png\",\"lat\":\"48.87\",\"lon\":\"2.31\"}]";
		List<GlobRest.Place> places = new Gson().fromJson(json, new TypeToken<List<GlobRest.Place>>() {}.getType());

		// The cursor comes back already on its first row: place 11, with its id in column 0 and
		// latitude and longitude in columns 4 and 5.
		Cursor c = db.searchDestination("Jardins", false, places);
		assertEquals(11, c.getLong(0));
		assertEquals(48.85, c.getDouble(4), 0);
		assertEquals(2.29, c.getDouble(5), 0);
		// Place rows keep their input order and come before the history row. Labels are built from
		// name details and address parts, a name equal to the road is not repeated, and the place
		// class uses display_name; column 3 holds the icon or is empty.
		assertEquals(Arrays.asList("D 50, Avenue des Tilleuls 75016 Paris |search|road.png",
				"Quai des Saules |search|",
				"SNCF, 3 Rue des Jardins Passage Vert, 75015 Paris |search|",
				"Boulevard du Midi, Paris|search|p.png",
				"Rue des Jardins 12|history|2024-02-01 10:00:00"), rows(c));

		// no place and no history: one "still no results" row with the typed text
		c = db.searchDestination("Nulle", false, new ArrayList<GlobRest.Place>());
		// The id -10000 and 0.0 coordinates mark the no-result row built from the typed text.
		assertEquals(-10000, c.getInt(0));
		assertEquals(0.0, c.getDouble(4), 0);
		assertEquals(Arrays.asList("Nulle|search|"), rows(c));
		// With an empty place list but matching history no such row is added, and a null place
		// list with no match gives an empty cursor.
		assertEquals(Arrays.asList("Rue des Jardins 12|history|2024-02-01 10:00:00"),
				rows(db.searchDestination("Jardins", false, new ArrayList<GlobRest.Place>())));
		assertEquals(0, rows(db.searchDestination("Nulle", false, null)).size());

		// a search text that does not parse gives no history rows and keeps the places
		assertEquals(0, rows(db.searchDestination("\"Jardins AND (", false, null)).size());
		assertEquals(4, rows(db.searchDestination("\"Jardins AND (", false, places)).size());

		// a road with no name details gives its address
		places = new Gson().fromJson("[{\"osm_id\":15,\"class\":\"highway\",\"address\":{\"road\":\"Rue Basse\",\"town\":\"Paris\"}}]",
				new TypeToken<List<GlobRest.Place>>() {}.getType());
		// The label falls back to road and town, each followed by a space.
		assertEquals(Arrays.asList("Rue Basse Paris |search|"), rows(db.searchDestination("Nulle", false, places)));
		db.close();
	}

	/**
	 * Gives each public instance field a distinct value by its type from a counter that starts at
	 * 2: int 2, long 1000000000002, float 2.25, double 2.5, any other type a string such as v2.
	 * Reflection fixes no field order, but the values still differ per field, which is all
	 * assertFields needs.
	 */
	private static void fill(Object o) throws Exception {
		int n = 1;
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			Class<?> t = f.getType();
			n++;
			if (t == int.class) f.setInt(o, n);
			else if (t == long.class) f.setLong(o, 1000000000000L + n);
			else if (t == float.class) f.setFloat(o, n + 0.25f);
			else if (t == double.class) f.setDouble(o, n + 0.5);
			else f.set(o, "v" + n);
		}
	}

	/**
	 * The received object must be a new instance; fields named in notSent must come back as 0.0,
	 * every other public field equal to what was sent.
	 */
	private static void assertFields(Object sent, Object got, String... notSent) throws Exception {
		assertNotSame(sent, got);
		for (Field f : sent.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			Object want = Arrays.asList(notSent).contains(f.getName()) ? (Object) 0.0 : f.get(sent);
			assertEquals(f.getName(), want, f.get(got));
		}
	}

	@Test
	public void callbackProxyParcelsEveryCall() throws Exception {
		final List<Object> got = new ArrayList<>();
		// Each callback records its name and then the object it got, so got alternates name and
		// object.
		final IRTInfoCallback.Stub stub = new IRTInfoCallback.Stub() {
			public void updateInfo(RTInfo info) { got.add("info"); got.add(info); }
			public void ExportDone(ExpInfo exp) { got.add("export"); got.add(exp); }
			public void HotPointReached(HotPointInfo hp) { got.add("reached"); got.add(hp); }
			public void HotPointsLoaded(HotPointInfo hp) { got.add("loaded"); got.add(hp); }
		};
		// A plain Binder that forwards every transaction to the stub; with no local interface
		// attached, asInterface wraps it in a proxy that marshals through Parcels instead of
		// returning the stub.
		Binder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
		// asInterface returns the stub itself for a local binder and null for a null binder.
		assertSame(stub, IRTInfoCallback.Stub.asInterface(stub));
		assertNull(IRTInfoCallback.Stub.asInterface(null));
		IRTInfoCallback proxy = IRTInfoCallback.Stub.asInterface(remote);
		assertSame(remote, proxy.asBinder());

		RTInfo info = new RTInfo();
		fill(info);
		HotPointInfo hp = new HotPointInfo();
		fill(hp);
		ExpInfo exp = new ExpInfo();
		fill(exp);
		proxy.updateInfo(info);
		proxy.HotPointReached(hp);
		proxy.HotPointsLoaded(hp);
		proxy.ExportDone(exp);
		assertEquals(Arrays.asList("info", "reached", "loaded", "export"),
				Arrays.asList(got.get(0), got.get(2), got.get(4), got.get(6)));
		// pspeed and totalPDistance are not carried through the parcel, so they arrive as 0.0.
		assertFields(info, got.get(1), "pspeed", "totalPDistance");
		assertFields(hp, got.get(3));
		assertFields(hp, got.get(5));
		assertFields(exp, got.get(7));

		got.clear();
		// Null arguments must arrive as null at every callback, not as empty objects.
		proxy.updateInfo(null);
		proxy.HotPointReached(null);
		proxy.HotPointsLoaded(null);
		proxy.ExportDone(null);
		assertEquals(Arrays.asList("info", null, "reached", null, "loaded", null, "export", null), got);
	}

	@Test
	public void mapLayoutShowsEachTouchToGesturesBeforeTheChildren() {
		GlobMap map = Robolectric.buildActivity(GlobMap.class).setup().get();
		// The content root is expected to be a GlobRelativeLayout; the sliding menu must have a
		// laid-out width so the touch at 20, 20 lands on it.
		GlobRelativeLayout layout = (GlobRelativeLayout) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		View menu = map.findViewById(R.id.slidingmenu_view);
		assertTrue(menu.getWidth() > 0);

		final List<String> seen = new ArrayList<>();
		layout.setGestureListener(new GlobRelativeLayout.OnGestureListener() {
			public void onGesture(MotionEvent ev) { seen.add("listener " + ev.getActionMasked()); }
		});
		layout.setGestureDetector(new GestureDetector(map, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { seen.add("down"); return true; }
			@Override
			public boolean onSingleTapUp(MotionEvent e) { seen.add("tap"); return true; }
		}));
		menu.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) { seen.add("child " + ev.getActionMasked()); return true; }
		});

		// ACTION_DOWN is 0 and ACTION_UP is 1, so the up event is timed 10 ms after the down.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent ev = MotionEvent.obtain(t, t + 10 * action, action, 20, 20, 0);
			// dispatchTouchEvent must report each event as handled.
			assertTrue(layout.dispatchTouchEvent(ev));
			ev.recycle();
		}
		// For each event the listener sees it first, then the gesture detector with onDown or
		// onSingleTapUp, then the child.
		assertEquals(Arrays.asList("listener 0", "down", "child 0", "listener 1", "tap", "child 1"), seen);
	}
}
