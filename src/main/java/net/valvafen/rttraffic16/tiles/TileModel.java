package net.valvafen.rttraffic16.tiles;

/**
 * One map tile: its numbers, bounds, the position it was asked for, its geoJSON and status.
 */
public class TileModel {
    public int id;
    public int zoom;
    public int status;
    public double x;
    public double y;
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    public double latitude;
    public double longitude;
    public double course;
    public boolean isCenter;
    public String geoJSON;
    public String statusMsg;
    public long speedTSDelta;
}
