/*
 * Keeps app-wide unit and speed-threshold settings in static fields; the getters fall back to MPH
 * and 60.0 while nothing has been set.
 */
package net.valvafen.rttraffic16.logic;

public class Configuration {

    private static String units;
    private static Double threshold;
    private static String DEFAULT_UNITS = "MPH";
    private static double DEFAULT_THRESHOLD =  60.0d;


    public static String getUnits(){
        return units == null ? DEFAULT_UNITS : units;
    }

    public static double getThreshold(){
        // Unboxes the stored Double, so passing null to setThreshold restores the default.
        return threshold == null ? DEFAULT_THRESHOLD : threshold;
    }

    public static void setUnits(String uom){
        units = uom;
    }

    public static void setThreshold(Double thresh){
        threshold = thresh;
    }

}
