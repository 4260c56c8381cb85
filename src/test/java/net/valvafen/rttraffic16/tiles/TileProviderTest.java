/*
 * Exercises TileProvider against BackendServer, started once for the class. A position's
 * surrounding tiles are downloaded in a batch, stored in the tiles database, reused and cleaned,
 * and the address of the road nearest a position and course reaches a Handler as an Intent. Before
 * each test, the provider's and the database helper's single instances are cleared through
 * reflection. locate watches the provider's running download count by reflection, then idles the
 * main looper until the address arrives. addressAt feeds hand-built GeoJSON straight to the
 * address lookup, with no download.
 */
package net.valvafen.rttraffic16.tiles;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TileProviderTest {
	// Beside Avenue des Tilleuls (north-south) of stubs/data/roads.geojson.
	private static final double LAT = 48.8520, LON = 2.28825;

	private Application app;
	private TileProvider provider;
	private Intent address;
	/**
	 * The callback keeps the Intent only from messages whose what is 4100; every other message is
	 * dropped.
	 */
	private final Handler handler = new Handler(getMainLooper(), msg -> {
		if (msg.what == 4100)
			address = (Intent) msg.obj;
		return true;
	});

	@BeforeClass
	public static void up() {
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	@Before
	public void newProcess() throws Exception {
		// Each test starts as a new app process would: no provider nor database helper kept.
		for (Class<?> c : new Class<?>[] {TileProvider.class, TilesDbHelper.class}) {
			// Reads the static sInstance field. An open helper is closed before the field is
			// cleared.
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			if (f.get(null) instanceof TilesDbHelper)
				((TilesDbHelper) f.get(null)).close();
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		provider = TileProvider.getInstance(app); // on the main Looper thread, as the code asks
	}

	private int running() throws Exception {
		Field f = TileProvider.class.getDeclaredField("nbRunningDownloads");
		f.setAccessible(true);
		return f.getInt(provider);
	}

	/** Asks the tiles around a position, waits for the batch, and returns the 4100 extras (null if none). */
	private Intent locate(double lat, double lon, double course) throws Exception {
		// The field is cleared first, so an address left by an earlier call cannot pass.
		address = null;
		provider.getLocationTiles(lat, lon, course, handler);
		long end = System.currentTimeMillis() + 10000;
		// The first loop waits up to 10 s for the batch to start. The second idles the main looper
		// while downloads run, under the same deadline.
		while (running() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		while (running() > 0 && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A further one-second window covers an address message posted after the count drops to
		// zero.
		end = System.currentTimeMillis() + 1000;
		while (address == null && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		return address;
	}

	private static void assertRoad(Intent road, String id, String name, String ref, double speed, double avg) {
		assertEquals(name, road.getStringExtra("Name"));
		assertEquals(ref, road.getStringExtra("Ref"));
		assertEquals(id, road.getStringExtra("OsmId"));
		assertEquals(speed, road.getDoubleExtra("Speed", 0), 0);
		assertEquals(avg, road.getDoubleExtra("Avg", 0), 0);
	}

	private static void assertTilleuls(Intent road) {
		assertRoad(road, "4000101", "Avenue des Tilleuls", "D 50", 50, 34);
	}

	@Test
	public void locationTilesAreDownloadedStoredAndReused() throws Exception {
		assertTilleuls(locate(LAT, LON, 0));
		// The position's tile and its eight neighbours make a 3x3 block of nine tiles.
		assertEquals(9, provider.getTileCount());

		// At once again, against the road's direction, with the servers down: the tiles come from TILESDB.
		BackendServer.stop();
		try {
			assertTilleuls(locate(LAT, LON, 180));
		} finally {
			BackendServer.start();
		}
		// The same position refreshes the centre tile only: a neighbour dropped from the base stays out.
		TileModel east = new TileModel();
		east.x = 33185;
		east.y = 22547;
		assertTrue(provider.deleteTile(east));
		assertTilleuls(locate(LAT, LON, 180));
		// This is nine less the one deleted, which the refresh did not bring back.
		assertEquals(8, provider.getTileCount());

		// Empty strings and no Speed extra mean that no road matched.
		Intent none = locate(48.8450, 2.2830, 0); // far from every road
		assertEquals("", none.getStringExtra("Name"));
		assertEquals("", none.getStringExtra("Ref"));
		assertEquals("", none.getStringExtra("OsmId"));
		assertNull(none.getExtras().get("Speed"));
		assertEquals(8 + 7, provider.getTileCount()); // two tiles of this 3x3 were there already

		// While every tile is fresh, cleanTiles returns true and removes nothing.
		assertTrue(provider.cleanTiles()); // nothing is old enough
		assertEquals(15, provider.getTileCount());
	}

	@Test
	public void aRequestBeforeTheBatchThreadRunsStartsNoSecondBatch() throws Exception {
		// This batch is asked for first, and locate asks again before it has run.
		provider.getLocationTiles(LAT, LON, 0.0, handler);
		assertTilleuls(locate(LAT, LON, 0)); // refused: the first batch gives the address
		assertEquals(0, running());
		assertEquals(9, provider.getTileCount());
		assertTilleuls(locate(LAT, LON, 180)); // a later batch starts
	}

	@Test
	public void aStoredTileReachesTheTileHandlerWithItsGeoJson() throws Exception {
		locate(LAT, LON, 0);
		TileModel east = new TileModel(), done[] = new TileModel[1];
		east.x = 33185;
		east.y = 22547;
		// The downloader runs on its own thread and is joined. The stored tile is then posted to
		// the second handler, whose callback records it in done.
		Thread run = new Thread(new TilesDownloader(east, handler, new Handler(getMainLooper(), m -> (done[0] = (TileModel) m.obj) != null), app));
		run.start();
		run.join();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, done[0].status);
		assertTrue(done[0].geoJSON.startsWith("{"));
	}

	private void age(String days, String hours) {
		SQLiteDatabase db = TilesDbHelper.getInstance(app).getWritableDatabase();
		// Both tables' timestamps are set back by the given SQLite datetime modifiers, so age can
		// be tested without waiting.
		db.execSQL("UPDATE TILE_DATA SET TILEUPDATETS = DATETIME('now','localtime',?,?)", new Object[] {days, hours});
		db.execSQL("UPDATE SPEED_DATA SET SPEEDUPDATETS = DATETIME('now','localtime',?,?)", new Object[] {days, hours});
	}

	@Test
	public void tilesOlderThanFiveDaysAreFetchedAgainAndCleaned() throws Exception {
		locate(LAT, LON, 0);
		BackendServer.stop();
		try {
			// At just under five days old, the tiles still serve the address with the server down,
			// and cleaning keeps all nine.
			age("-4 days", "-23 hours");
			assertTilleuls(locate(LAT, LON, 0));
			assertTrue(provider.cleanTiles());
			assertEquals(9, provider.getTileCount());
			// At just over five days old, the provider fetches again, fails with the server down,
			// and sends no address.
			age("-5 days", "-1 hours");
			assertNull(locate(LAT, LON, 0)); // the download fails: no address
		} finally {
			BackendServer.start();
		}
		// The failed fetch leaves the old rows in place until cleaning removes them all. The speed
		// of way 4000101 then reads -1, -1, the same as for a way with no speed row.
		assertEquals(9, provider.getTileCount());
		assertTrue(provider.cleanTiles());
		assertEquals(0, provider.getTileCount());
		assertArrayEquals(new Object[] {-1.0, -1.0}, provider.getSpeed("4000101"));
	}

	private static String way(String id, String name, String ref, String type, String coordinates) {
		// Builds one GeoJSON feature. The values are joined in without escaping, so they must hold
		// no quotes.
		return "{\"type\":\"Feature\",\"properties\":{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"ref\":\"" + ref
				+ "\"},\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates + "}}";
	}

	/** A way due north along a longitude (at lat 10, 0.0001 degree of longitude is 10.95 m). */
	private static String north(String id, String name, String ref, double lon) {
		// The way runs from lat 9.99 to 10.02, so a point at lat 10.005 lies beside its middle.
		return way(id, name, ref, "LineString", "[[" + lon + ",9.99],[" + lon + ",10.02]]");
	}

	private Intent addressAt(double lat, double course, String... ways) {
		TileModel tile = new TileModel();
		tile.latitude = lat;
		tile.longitude = 10;
		tile.course = course;
		tile.geoJSON = "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", ways) + "]}";
		address = null;
		provider.getAddressFromTile(tile, true, handler);
		// getAddressFromTile posts the address to the handler, and idle delivers it before it is
		// read.
		shadowOf(getMainLooper()).idle();
		return address;
	}

	@Test
	public void aWayMatchesACourseWithin70DegreesEitherWay() {
		String way = north("7", "Rue Droite", "", 10.0002);
		// Course -1 is accepted along with 0. Courses from 290 round to 70 and from 110 to 250
		// match, so either direction along the way counts.
		for (double course : new double[] {-1, 0, 70, 290, 110, 180, 250})
			assertEquals("course " + course, "Rue Droite", addressAt(10.005, course, way).getStringExtra("Name"));
		// Courses just outside those ranges, and the cross courses 90 and 270, match nothing.
		for (double course : new double[] {71, 289, 109, 251, 90, 270})
			assertEquals("course " + course, "", addressAt(10.005, course, way).getStringExtra("Name"));
	}

	@Test
	public void theNearestWayWithANameOrRefWithin100MetresWins() throws Exception {
		TileModel tile = new TileModel();
		// Only way 2 has a speed row: its average is 20, and with maxspeed "null" its Speed reads
		// -1.
		provider.insertSpeed(tile, new JSONObject("{\"ways\":[{\"osm_id\":\"2\",\"maxspeed\":\"null\",\"avg_speed\":\"20\"}]}"));
		// The unnamed way is nearest at about 11 m but has neither name nor ref. The ref-only way
		// at about 33 m then wins over the named one at about 55 m.
		String unnamed = north("1", "", "", 10.0001), refOnly = north("2", "", "D 1", 9.9997);
		String named = north("3", "Rue B", "", 10.0005);
		assertRoad(addressAt(10.005, 0, named, unnamed, refOnly), "2", "", "D 1", -1, 20);
		assertRoad(addressAt(10.005, 0, north("4", "Rue C", "", 10.0009)), "4", "Rue C", "", -1, -1); // 98.6 m
		assertEquals("", addressAt(10.005, 0, north("5", "Rue D", "", 10.00095)).getStringExtra("OsmId")); // 104 m
		// The lines of a MultiLineString are not joined across their gap.
		String split = way("6", "Rue E", "", "MultiLineString",
				"[[[10.0001,9.99],[10.0001,10.003]],[[10.0001,10.007],[10.0001,10.02]]]");
		// At lat 10.002 the point is beside the first line. At 10.005 it falls in the gap, and the
		// nearest line end is 0.002 degree of latitude away, about 222 m, which is past the 100 m
		// limit.
		assertEquals("6", addressAt(10.002, 0, split).getStringExtra("OsmId"));
		assertEquals("", addressAt(10.005, 0, split).getStringExtra("OsmId"));
	}
}
