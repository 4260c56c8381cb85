/*
 * Converts between degrees, pixels and tiles on a geodetic grid in which, at zoom 0, a 256-pixel
 * tile spans 180 degrees.
 */
package net.valvafen.rttraffic16.logic;

public class GlobalGeodetic
{
    public int tilesize = 256;

    public Object[] LatLonToPixels(double lat, double lon, int zoom)
    {
        // Zoom 0 gives 180/256 ≈ 0.703 degrees per pixel, and each zoom step halves it.
        double res = 180.0 / tilesize / Math.pow(2,zoom);
        double px = (180 + lat) / res;
        double py = (90 + lon) / res;

        return new Object[] {px, py};
    }

    public Object[] PixelsToTile(double px, double py)
    {
        // ceil minus one: px 256 gives tile 0, 256.5 gives tile 1.
        double tx = Math.ceil( px / tilesize ) - 1;
        double ty = Math.ceil( py / tilesize ) - 1;

        return new Object[] {tx, ty};
    }

    public double Resolution(int zoom)
    {
        return 180.0 / tilesize / Math.pow(2,zoom);
    }

    public Object[] TileBounds(double tx, double ty, int zoom)
    {
        double res = 180.0 / tilesize / Math.pow(2,zoom);
        // Returns min x, min y, max x, max y in degrees; tile (0,0) at zoom 0 gives -180, -90, 0,
        // 90.
        return new Object[] {tx*tilesize*res - 180, ty*tilesize*res - 90,
                (1+tx)*tilesize*res - 180, (1+ty)*tilesize*res - 90};
    }
}
