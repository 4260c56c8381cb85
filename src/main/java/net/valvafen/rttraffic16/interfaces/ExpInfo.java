/*
 * Parcelable holder of a description string and a numeric code, sent through the ExportDone
 * callback. The parcel constructor reads the two fields in the same order that writeToParcel
 * writes them.
 */
package net.valvafen.rttraffic16.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public final class ExpInfo implements Parcelable  {

        public static final Creator<ExpInfo> CREATOR = new Creator<ExpInfo>(){  
            public ExpInfo createFromParcel (Parcel in) { return new ExpInfo(in); }  
            public ExpInfo[] newArray (int size) { return new ExpInfo[size]; }  
            };  

        public String Desc;
        public long Code;

        
        public ExpInfo()
        {
        }        
        
        private ExpInfo (Parcel in)
        {
        // The order must match writeToParcel: the string first, then the long.
        Desc = in.readString();
        Code= in.readLong();
        }
        
        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
        	dest.writeString(Desc);
        	dest.writeLong(Code);
        }
}
