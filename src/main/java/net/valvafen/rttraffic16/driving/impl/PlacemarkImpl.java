/*
 * Holds one route step as a mutable bean: the setters fill in the location, instruction text and
 * distance text, and the Placemark getters hand back what was last set. The fields start out null,
 * so a getter returns null until its setter has run.
 */
package net.valvafen.rttraffic16.driving.impl;

import com.google.android.maps.GeoPoint;

import net.valvafen.rttraffic16.driving.Placemark;

public class PlacemarkImpl implements Placemark {

    /**
     * GeoPoint of Placemark
     */
    private GeoPoint location;
    /**
     * Driving instructions
     */
    private String instructions;
    /**
     * Distance information
     */
    private String distance;

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }
}
