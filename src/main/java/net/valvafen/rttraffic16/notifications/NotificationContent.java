/*
 * Keeps notification items in two static collections shared with the list adapter: an ordered list
 * giving display positions and a map for lookup by id. addItem fills both, and NotificationItem
 * parses its coordinates and bearing from strings when built.
 */
package net.valvafen.rttraffic16.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Holds the notification items shown by the user interface
public class NotificationContent {

    // The list of notification items
    public static List<NotificationItem> ITEMS = new ArrayList<NotificationItem>();

    // The notification items, by ID
    public static Map<String, NotificationItem> ITEM_MAP = new HashMap<String, NotificationItem>();

    public static void addItem(NotificationItem item) {
        ITEMS.add(item);
        // A duplicate id is appended to ITEMS twice while ITEM_MAP keeps only the latest item.
        ITEM_MAP.put(item.id, item);
    }

    // A notification item representing an entry into the notification cache
    public static class NotificationItem {
        public String id;
        public String type;
        public String timestamp;
        public String location;
        public String source;
        public String speed;
        public Double lat;
        public Double lon;
        public float bearing;
        public String ssn;

        /**
         * Timestamp comes before type here, unlike the field order; Lat, Lon and Bearing must be
         * non-null.
         */
        public NotificationItem(String id, String timestamp, String type, String location, String Source, String Speed, String Lat, String Lon, String Bearing, String SSN) {
            this.id = id;
            this.type = type;
            this.timestamp = timestamp;
            this.location = location;
            this.source = Source;
            this.speed = Speed;

            // An empty Lat leaves lat null; a non-numeric one throws NumberFormatException.
            if (!Lat.equals(""))
                this.lat = Double.parseDouble(Lat);

            if (!Lon.equals(""))
                this.lon = Double.parseDouble(Lon);

            // An empty Bearing leaves bearing at 0.
            if (!Bearing.equals(""))
                this.bearing = Float.parseFloat(Bearing);

            this.ssn = SSN;
        }

        @Override
        public String toString() {
            // For example "7;12:00;13;Main St;SCDB", leaving out speed, coordinates, bearing and
            // ssn.
            return id + ";" + timestamp + ";" + type + ";" + location + ";" + source;
        }
    }
}
