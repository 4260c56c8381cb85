/*
 * Parcelable record of one hot point, carrying its type and alert type, position, bearings,
 * speeds, distances, source, segment timing and street data across processes through the
 * HotPointReached and HotPointsLoaded callbacks. writeToParcel writes all 22 public fields in a
 * fixed order, and the private parcel constructor reads them back in the same order.
 */
package net.valvafen.rttraffic16.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public final class HotPointInfo implements Parcelable  {

        /**
         * CREATOR is the public static field Android looks up to rebuild instances from a parcel;
         * newArray only allocates an array of nulls.
         */
        public static final Creator<HotPointInfo> CREATOR = new Creator<HotPointInfo>(){  
            public HotPointInfo createFromParcel (Parcel in) { return new HotPointInfo(in); }  
            public HotPointInfo[] newArray (int size) { return new HotPointInfo[size]; }  
            };  

        public int Id;
        public int Type;
        public int AlertType;
        public double Latitude;
        public double Longitude;
        public String BearingFront;
        public String BearingBack;
        public double Speed;
        public double Distance;
        public int Leaving;
		public double BearingDelta;
		public String Source;
        public double AlertDistance;
        public double DistanceToEnd;
        public double WarnDistance;
        public double DistanceToSegmentEnd;
        public int SourceId;
        public long SegmentStartTS;
        public double SegmentAvgSpeed;
        public String StreetName;
        public String SSN;
        public int Status;
        
        
        public HotPointInfo() {
        }        
        
        private HotPointInfo (Parcel in)
        {
        // Reads must follow writeToParcel exactly, type for type, because a Parcel holds no field
        // names. For example, dropping the AlertType read would make Latitude's readDouble consume
        // AlertType's int plus the bytes after it, and every later field would be shifted.
        Id = in.readInt();
        Type = in.readInt();
        AlertType = in.readInt();
        Latitude= in.readDouble();
        Longitude= in.readDouble();
        BearingFront = in.readString();
        BearingBack = in.readString();
        Speed = in.readDouble();
        Distance = in.readDouble();
        Leaving = in.readInt();
        BearingDelta = in.readDouble();
        Source = in.readString();
        AlertDistance = in.readDouble();
        DistanceToEnd = in.readDouble();
        WarnDistance = in.readDouble();
    	DistanceToSegmentEnd = in.readDouble();
    	SourceId = in.readInt();
        SegmentStartTS = in.readLong();
        SegmentAvgSpeed = in.readDouble();
        StreetName = in.readString();
        SSN = in.readString();
        Status = in.readInt();
        }
        
        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
        	// A new field must be appended here and in the parcel constructor at the same
        	// position.
        	dest.writeInt(Id);
        	dest.writeInt(Type);
        	dest.writeInt(AlertType);
        	dest.writeDouble(Latitude);
        	dest.writeDouble(Longitude);
        	dest.writeString(BearingFront);
        	dest.writeString(BearingBack);
        	dest.writeDouble(Speed);
        	dest.writeDouble(Distance);
        	dest.writeInt(Leaving);
        	dest.writeDouble(BearingDelta);
        	dest.writeString(Source);
	    	dest.writeDouble(AlertDistance);
	    	dest.writeDouble(DistanceToEnd);
	    	dest.writeDouble(WarnDistance);
	    	dest.writeDouble(DistanceToSegmentEnd);
	    	dest.writeInt(SourceId);
	    	dest.writeLong(SegmentStartTS);
	    	dest.writeDouble(SegmentAvgSpeed);
	    	dest.writeString(StreetName);
	    	dest.writeString(SSN);
	    	dest.writeInt(Status);
        }
}
