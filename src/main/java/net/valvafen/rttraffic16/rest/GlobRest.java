/*
 * Gson data classes for place-search results and their nested address and name details, next to an
 * interface with no members. Fields are private and have getters only, so Gson fills them by
 * reflection; @SerializedName maps JSON keys that differ from the field names, and the other keys
 * match by field name.
 */
package net.valvafen.rttraffic16.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Gson shapes and Retrofit interface of the REST services.
 */
public class GlobRest {

    public interface RequestInterface {
    }

    public static class Place {
        /**
         * Read as a long, so ids beyond the int range still fit.
         */
        @SerializedName("osm_id")
        private long osmId;
        /**
         * class is a Java keyword, so this key goes to class_.
         */
        @SerializedName("class")
        private String class_;
        @SerializedName("display_name")
        private String displayName;
        private String icon;
        private double lat;
        private double lon;
        /**
         * A missing address or namedetails object leaves these null, and missing lat or lon stay
         * 0.
         */
        private Address address;
        @SerializedName("namedetails")
        private NameDetails nameDetails;

        public long getOsmId() {
            return osmId;
        }

        public String getClass_() {
            return class_;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getIcon() {
            return icon;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public Address getAddress() {
            return address;
        }

        public NameDetails getNameDetails() {
            return nameDetails;
        }
    }

    public static class Address {
        private String road;
        private String postcode;
        private String town;
        @SerializedName("house_number")
        private String houseNumber;
        private String footway;

        public String getRoad() {
            return road;
        }

        public String getPostcode() {
            return postcode;
        }

        public String getTown() {
            return town;
        }

        public String getHouseNumber() {
            return houseNumber;
        }

        public String getFootway() {
            return footway;
        }
    }

    public static class NameDetails {
        private String name;
        private String operator;

        public String getName() {
            return name;
        }

        public String getOperator() {
            return operator;
        }
    }
}
