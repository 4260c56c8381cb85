/*
 * Describes one step of a route: a map point, instruction text and distance text.
 */
package net.valvafen.rttraffic16.driving;

import com.google.android.maps.GeoPoint;

public interface Placemark {

    public GeoPoint getLocation();
    public String getInstructions();
    public String getDistance();

}
