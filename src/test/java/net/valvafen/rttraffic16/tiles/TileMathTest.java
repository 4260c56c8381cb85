/*
 * Checks GlobalMercator's conversions between degrees, metres and tiles, and Haversine's distances
 * and bearings, against worked values. The mercator methods return Object arrays, which values
 * unboxes to doubles so that assertArrayEquals can compare them within a tolerance.
 */
package net.valvafen.rttraffic16.tiles;

import net.valvafen.rttraffic16.logic.GlobalMercator;
import net.valvafen.rttraffic16.logic.Haversine;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The tile and distance maths TileProvider rests on, against known values. */
public class TileMathTest {

	/**
	 * Each element must be a Double; any other type throws ClassCastException.
	 */
	private static double[] values(Object[] boxed) {
		double[] d = new double[boxed.length];
		for (int i = 0; i < d.length; i++)
			d[i] = (Double) boxed[i];
		return d;
	}

	@Test
	public void mercatorGivesKnownTilesAndBounds() {
		GlobalMercator m = new GlobalMercator();
		assertArrayEquals(new double[] {0, 0}, values(m.LatLonToMeters(0, 0)), 1e-6);
		// Longitude 180 lands at half the earth's circumference at the equator, about 20037508.34
		// m.
		assertArrayEquals(new double[] {20037508.3428, 0}, values(m.LatLonToMeters(0, 180)), 1e-3);
		double[] meters = values(m.LatLonToMeters(48.8584, 2.2945));
		assertArrayEquals(new double[] {255422.57, 6250868.90}, meters, 0.01);
		// TMS rows count from the south; the Google row of the same tile from the north.
		double[] tms = values(m.MetersToTile(meters[0], meters[1], 16));
		assertArrayEquals(new double[] {33185, 42990}, tms, 0);
		// Zoom 16 has 65536 rows, so the Google row is 65535 - 42990 = 22545.
		assertArrayEquals(new double[] {33185, 22545}, values(m.GoogleTile(tms[0], tms[1], 16)), 0);
		assertArrayEquals(new double[] {48.857487, 2.290649, 48.861101, 2.296143},
				values(m.TileLatLonBounds(tms[0], tms[1], 16)), 1e-6);
		// At zoom 0 the single tile covers the whole map, up to the mercator latitude limit.
		assertArrayEquals(new double[] {-85.051129, -180, 85.051129, 180}, values(m.TileLatLonBounds(0, 0, 0)), 1e-6);
		assertArrayEquals(new double[] {0, 0}, values(m.GoogleTile(0, 0, 0)), 0);
	}

	@Test
	public void haversineMeasuresToTheNearestPointOfASegment() {
		// A segment due north along lon 10, lat 10 to 10.002.
		assertEquals(109.50, Haversine.getGeoDistancePointToSegment(10, 10, 10.002, 10, 10.001, 10.001), 0.01);
		assertEquals(111.19, Haversine.getGeoDistancePointToSegment(10, 10, 10.002, 10, 10.003, 10), 0.01);
		assertEquals(111.19, Haversine.getGeoDistancePointToSegment(10, 10, 10.002, 10, 9.999, 10), 0.01);
		// A segment of one point, Paris to London.
		assertEquals(343556, Haversine.getGeoDistancePointToSegment(48.8566, 2.3522, 48.8566, 2.3522, 51.5074, -0.1278), 1);
	}

	@Test
	public void bearingIsInDegreesFrom0To360() {
		// North gives 0, east 90, south 180 and west 270, so results stay between 0 and 360
		// instead of -180 and 180.
		assertEquals(0, Haversine.bearingToLocation(10, 10, 10.001, 10), 1e-9);
		assertEquals(90, Haversine.bearingToLocation(10, 10, 10, 10.001), 0.001);
		assertEquals(180, Haversine.bearingToLocation(10, 10, 9.999, 10), 1e-9);
		assertEquals(270, Haversine.bearingToLocation(10, 10, 10, 9.999), 0.001);
		assertEquals(330.02, Haversine.bearingToLocation(48.8566, 2.3522, 51.5074, -0.1278), 0.01);
	}
}
