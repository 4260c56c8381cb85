/*
 * Supplies DrivingDirections objects; each call builds a fresh DrivingDirectionsGoogleXML and
 * returns it as the interface type.
 */
package net.valvafen.rttraffic16.driving;

import net.valvafen.rttraffic16.driving.impl.DrivingDirectionsGoogleXML;

public class DrivingDirectionsFactory {

    public static DrivingDirections createDrivingDirections(){
        return new DrivingDirectionsGoogleXML();
    }

}
