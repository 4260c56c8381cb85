/*
 * Checks three pure-Java pieces with no Android runtime: the tile math of GlobalGeodetic, speed
 * from a distance and a time in nanoseconds, and the defaults of Configuration. Configuration is
 * reached only through static calls, so its values are shared by everything in the same JVM, and
 * passing null to a setter brings the default back.
 */
package net.valvafen.rttraffic16.parts;

import net.valvafen.rttraffic16.logic.Configuration;
import net.valvafen.rttraffic16.logic.GlobalGeodetic;
import net.valvafen.rttraffic16.logic.Speedometer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The parts that compute without Android: geodetic tiles, speed and the settings defaults. */
public class ComputedPartsTest {

	@Test
	public void geodeticTilesHaveTwoTilesAcrossAtZoomZero() {
		GlobalGeodetic geo = new GlobalGeodetic();
		// Resolution(0) is 180/256 degrees per pixel, so a 180-degree tile spans 256 pixels; each
		// zoom level halves it, so zoom 3 gives 180/2048 = 0.087890625.
		assertEquals(0.703125, geo.Resolution(0), 0);
		assertEquals(0.087890625, geo.Resolution(3), 0);
		// The bounds come back as {west lon, south lat, east lon, north lat}, so tile 0 is the
		// western half of the globe and tile 1 the eastern half.
		assertArrayEquals(new Object[] {-180.0, -90.0, 0.0, 90.0}, geo.TileBounds(0, 0, 0));
		assertArrayEquals(new Object[] {0.0, -90.0, 180.0, 90.0}, geo.TileBounds(1, 0, 0));
		// lat equal to lon: the point lies in tile (2, 1) at zoom 1, whose bounds hold it
		assertArrayEquals(new Object[] {640.0, 384.0}, geo.LatLonToPixels(45, 45, 1));
		// At zoom 1 the resolution is 0.3515625, so (45 + 180) / 0.3515625 = 640 and (45 + 90) /
		// 0.3515625 = 384. The tile is ceil(pixel / 256) - 1, so 2.5 → 2 and 1.5 → 1.
		assertArrayEquals(new Object[] {2.0, 1.0}, geo.PixelsToTile(640, 384));
		assertArrayEquals(new Object[] {0.0, 0.0, 90.0, 90.0}, geo.TileBounds(2, 1, 1));
		// A pixel on a tile edge is not rounded up, so x = 0 gives ceil(0) - 1 = -1, while y = 1
		// gives ceil(1/256) - 1 = 0.
		assertArrayEquals(new Object[] {-1.0, 0.0}, geo.PixelsToTile(0, 1));
	}

	@Test
	public void speedIsDistancePerHourFromNanoseconds() {
		// 3.6e12 ns is one hour, so 100 units in that time is 100 per hour. 3e10 ns is 30 s, so
		// 0.5 units is 0.5 × 120 = 60 per hour. A zero duration yields 0 rather than an infinite
		// speed.
		assertEquals(100.0, Speedometer.computeSpeed(100, 3.6e12), 1e-9);
		assertEquals(60.0, Speedometer.computeSpeed(0.5, 3e10), 1e-9);
		assertEquals(0.0, Speedometer.computeSpeed(100, 0), 0);
	}

	@Test
	public void configurationDefaultsUntilSetAndAfterNull() {
		// These defaults hold only while nothing in this JVM has set the values yet.
		assertEquals("MPH", Configuration.getUnits());
		assertEquals(60.0, Configuration.getThreshold(), 0);
		Configuration.setUnits("KMH");
		Configuration.setThreshold(90.0);
		assertEquals("KMH", Configuration.getUnits());
		assertEquals(90.0, Configuration.getThreshold(), 0);
		Configuration.setUnits(null);
		Configuration.setThreshold(null);
		assertEquals("MPH", Configuration.getUnits());
		assertEquals(60.0, Configuration.getThreshold(), 0);
	}
}
