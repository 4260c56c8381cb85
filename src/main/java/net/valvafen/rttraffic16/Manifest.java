package net.valvafen.rttraffic16;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission names, prefixed with the same application id as BuildConfig.APPLICATION_ID.
   */
  public static final class permission {
    /**
     * Permission to be able to handle GCM messages.
     */
    public static final String C2D_MESSAGE = "net.valvafen.rttraffic16.permission.C2D_MESSAGE";
    /**
     * Special permission to receive (certificate checked) Google Maps API requests
     */
    public static final String MAPS_RECEIVE = "net.valvafen.rttraffic16.permission.MAPS_RECEIVE";
  }
}
