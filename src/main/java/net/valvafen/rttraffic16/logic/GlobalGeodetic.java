package net.valvafen.rttraffic16.logic;

/**
 * Results come back as Double values boxed in Object arrays.
 */
public class GlobalGeodetic
{
    public int tilesize = 256;

    public Object[] LatLonToPixels(double lat, double lon, int zoom)
    {
        double res = 180.0 / tilesize / Math.pow(2,zoom);
        double px = (180 + lat) / res;
        double py = (90 + lon) / res;

        Object[] resu = {(double)px, (double)py};
        return resu;
    }

    public Object[] PixelsToTile(double px, double py)
    {
        // Pixel to zero-based tile index: px 300 gives ceil(300 / 256) - 1 = 1, px 256 gives 0, px
        // 0 gives -1.
        double tx = Math.ceil( px / tilesize ) - 1;
        double ty = Math.ceil( py / tilesize ) - 1;

        Object[] resu = {(double)tx, (double)ty};
        return resu;
    }

    public double Resolution(int zoom)
    {
        double resu = 180.0 / tilesize / Math.pow(2,zoom);
        return resu;
    }

    public Object[] TileBounds(double tx, double ty, int zoom)
    {
        double res = 180.0 / tilesize / Math.pow(2,zoom);
        Object[] resu = {(double)tx*256.0*res - 180, (double)ty*256.0*res - 90,
                (1+(double)tx)*256.0*res - 180, (1+(double)ty)*256.0*res - 90};
        return resu;
    }
}
