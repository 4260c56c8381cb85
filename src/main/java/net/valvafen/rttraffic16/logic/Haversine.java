/*
 * Distance helpers on a sphere of radius 6371 km. The point-to-segment distance finds the nearest
 * point on the segment in a flat, longitude-scaled plane, then measures the great-circle distance
 * to that point with getGeoDistance.
 */
package net.valvafen.rttraffic16.logic;

/**
 * Great-circle distances in metres and bearings in degrees between latitude/longitude points.
 */
public class Haversine
{
    private static final double EARTH_RADIUS = 6371000.0;

    public static double getGeoDistancePointToSegment(double lat1, double lon1, double lat2, double lon2, double latP, double lonP)
    {
        // Shrinks longitude by cos(latitude) so that degrees east and north are comparable; at 60
        // degrees, one degree of longitude counts as half.
        double k = Math.cos(Math.toRadians(latP));
        double dx = (lon2 - lon1) * k;
        double dy = lat2 - lat1;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment projects onto its start point instead of dividing by zero.
        double t = (len2 == 0) ? 0 : ((lonP - lon1) * k * dx + (latP - lat1) * dy) / len2;
        // Clamped so that a point beyond either end is measured to that end.
        t = Math.max(0, Math.min(1, t));

        return getGeoDistance(lat1 + t * (lat2 - lat1), lon1 + t * (lon2 - lon1), latP, lonP);
    }

    public static double bearingToLocation(double lat1, double lon1, double lat2, double lon2)
    {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);

        // atan2 gives -180 to 180; adding 360 and taking the remainder maps the result to 0 up to
        // 360, so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    private static double getGeoDistance(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
