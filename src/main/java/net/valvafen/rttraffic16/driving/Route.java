/*
 * Describes a computed route as its total distance text, the GeoPoints along it, and its Placemark
 * steps.
 */
package net.valvafen.rttraffic16.driving;

import com.google.android.maps.GeoPoint;

import java.util.List;

public interface Route {

    public String getTotalDistance();
    public List<GeoPoint> getGeoPoints();
    public List<Placemark> getPlacemarks();

}
