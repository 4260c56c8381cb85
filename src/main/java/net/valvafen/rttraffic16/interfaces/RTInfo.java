/*
 * Parcelable snapshot of trip state, passed through updateInfo: speeds, distances, current
 * position and fix accuracy, street names, trip duration and averages, speed limit, user count and
 * segment ids. Fields are written and read back in one shared order. pspeed and totalPDistance
 * appear in neither method, so on the receiving side they are always 0.
 */
package net.valvafen.rttraffic16.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public final class RTInfo implements Parcelable {
        public static final Creator<RTInfo> CREATOR = new Creator<RTInfo>(){  
            public RTInfo createFromParcel (Parcel in) { return new RTInfo(in); }  
            public RTInfo[] newArray (int size) { return new RTInfo[size]; }  
            };  

        public double hspeed;
        public double hdistance;
        public double pdistance;
        public double pspeed;
        public double currentlong;
        public double currentlat;
        public String units;
        public double totalSpeed;
        public double totalPDistance;
        public double totalHDistance;
        /**
         * currentAccuracy, currentSpeed and currentBearing are floats and travel through
         * writeFloat and readFloat, so changing one to double means changing both parcel methods
         * together.
         */
        public float currentAccuracy;
        public float currentSpeed;
        public float currentBearing;
        public String StreetName;
        public String StreetRef;
        public long TripDuration;
        public double AvgTripSpeed;
        public double Acceleration;
        public double Avg10sSpeed; 
        /**
         * SpeedLimit and RoadAvgSpeed start at -1 in a new instance. The parcel constructor
         * replaces them with the sender's values.
         */
        public int SpeedLimit = -1;
        public int NbUsers;
        public int SegGroupId;
        public int SegId;
        public int RoadAvgSpeed = -1;

        public RTInfo()
        {
        }        
        
        /**
         * Reads mirror writeToParcel field for field. A value parceled out of order lands in
         * whichever field reads that position; for example, swapping currentlong and currentlat
         * here would silently exchange the coordinates, since both are doubles.
         */
        private RTInfo (Parcel in)
        {
        hspeed = in.readDouble();
        hdistance = in.readDouble();
        pdistance = in.readDouble();
        currentlong= in.readDouble();
        currentlat = in.readDouble();
        units = in.readString();
        totalSpeed = in.readDouble();
        totalHDistance = in.readDouble();
        currentAccuracy = in.readFloat();
        currentSpeed = in.readFloat();
        currentBearing = in.readFloat();
        StreetName = in.readString();
        StreetRef = in.readString();
        TripDuration = in.readLong();
        AvgTripSpeed = in.readDouble();
        Acceleration = in.readDouble();
        Avg10sSpeed = in.readDouble();
        SpeedLimit = in.readInt();
        NbUsers = in.readInt();
        SegGroupId = in.readInt();
        SegId = in.readInt();
        RoadAvgSpeed = in.readInt();
        }
        
        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
        dest.writeDouble(hspeed);
        dest.writeDouble(hdistance);
        dest.writeDouble(pdistance);
        dest.writeDouble(currentlong);
        dest.writeDouble(currentlat);
        // writeString accepts null for units and the street strings, and readString returns null
        // for them on the other side.
        dest.writeString(units); 
        dest.writeDouble(totalSpeed);
        dest.writeDouble(totalHDistance);
        dest.writeFloat(currentAccuracy);
        dest.writeFloat(currentSpeed);
        dest.writeFloat(currentBearing);
        dest.writeString(StreetName);
        dest.writeString(StreetRef);
        dest.writeLong(TripDuration);
        dest.writeDouble(AvgTripSpeed);
        dest.writeDouble(Acceleration);
        dest.writeDouble(Avg10sSpeed);
        dest.writeInt(SpeedLimit);
        dest.writeInt(NbUsers);
        dest.writeInt(SegGroupId);
        dest.writeInt(SegId);
        dest.writeInt(RoadAvgSpeed);
        }
}
