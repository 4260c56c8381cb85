/*
 * Converts between latitude/longitude, spherical-mercator metres and tile numbers on a 256-pixel
 * grid. Metres are measured from the map centre, so originShift, half the equator's length, moves
 * them into a corner-based range before they are divided by the per-zoom resolution.
 */
package net.valvafen.rttraffic16.logic;

/**
 * Spherical mercator tile maths; results come back as Double values boxed in Object arrays.
 */
public class GlobalMercator
{
    private int tileSize = 256;
    /**
     * Half the equator length at radius 6378137 m, about 20037508.34 m.
     */
    private double originShift = 2 * Math.PI * 6378137 / 2.0;
    /**
     * Metres per pixel at zoom 0, about 156543.03.
     */
    private double initialResolution = 2 * Math.PI * 6378137 / tileSize;

    public Object[] LatLonToMeters(double lat, double lon)
    {
        double mx = lon * originShift / 180.0;
        double my = Math.log( Math.tan((90 + lat) * Math.PI / 360.0) ) / (Math.PI / 180.0);
        my = my * originShift / 180.0;

        return new Object[] {mx, my};
    }

    private Object[] MetersToLatLon(double mx, double my)
    {
        double lon = (mx / originShift) * 180.0;
        double lat = (my / originShift) * 180.0;
        lat = 180 / Math.PI * (2 * Math.atan( Math.exp( lat * Math.PI / 180.0)) - Math.PI / 2.0);

        return new Object[] {lat, lon};
    }

    public Object[] MetersToTile(double mx, double my, int zoom)
    {
        double res = Resolution(zoom);
        double px = (mx + originShift) / res;
        double py = (my + originShift) / res;
        // Ceiling minus one gives the zero-based tile: px 300 gives ceil(1.17) - 1 = 1. A point
        // exactly on an edge, such as px 256, lands in the lower tile, 0.
        double tx = Math.ceil( px / tileSize ) - 1;
        double ty = Math.ceil( py / tileSize ) - 1;

        return new Object[] {tx, ty};
    }

    public Object[] TileLatLonBounds(double tx, double ty, int zoom)
    {
        double res = Resolution(zoom);
        Object[] min = MetersToLatLon(tx*tileSize*res - originShift, ty*tileSize*res - originShift);
        Object[] max = MetersToLatLon((tx+1)*tileSize*res - originShift, (ty+1)*tileSize*res - originShift);

        return new Object[] {min[0], min[1], max[0], max[1]};
    }

    public Object[] GoogleTile(double tx, double ty, int zoom)
    {
        // Flips y between the bottom-origin rows used here and top-origin rows; at zoom 2, ty 0
        // becomes 3.
        return new Object[] {tx, Math.pow(2,zoom) - 1 - ty};
    }

    private double Resolution(int zoom)
    {
        return initialResolution / Math.pow(2,zoom);
    }
}
