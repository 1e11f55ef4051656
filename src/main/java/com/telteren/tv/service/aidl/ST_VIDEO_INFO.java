/*
 * Describes a video signal (resolution, frame rate and scan type) as a Parcelable that can cross
 * process boundaries. The three ints are written and read in the same order, followed by the
 * nested EN_SCAN_TYPE parcelable. Any new field must go at the same position in both writeToParcel
 * and the Parcel constructor.
 */
package com.telteren.tv.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ST_VIDEO_INFO implements Parcelable {

    public int s16HResolution; // horizontal resolution
    public int s16VResolution; // vertical resolution
    public int s16FrameRate; // frame rate
    public EN_SCAN_TYPE enScanType; // scan type

    public ST_VIDEO_INFO(int s16HResolution, int s16VResolution, int s16FrameRate, EN_SCAN_TYPE enScanType) {
        this.s16HResolution = s16HResolution;
        this.s16VResolution = s16VResolution;
        this.s16FrameRate = s16FrameRate;
        this.enScanType = enScanType;
    }

    private ST_VIDEO_INFO(Parcel in) {
        System.out.println(s16HResolution+":"+s16VResolution+":"+
        		s16FrameRate+":"+enScanType+":");
        this.s16HResolution = in.readInt();
        this.s16VResolution = in.readInt();
        this.s16FrameRate = in.readInt();
        // The nested parcelable is rebuilt with the class loader of EN_SCAN_TYPE, so unmarshalling
        // can find that class.
        this.enScanType = in.readParcelable(scanTypeLoader);
    }
    
    
    
    private final static ClassLoader scanTypeLoader=EN_SCAN_TYPE.class.getClassLoader();




    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.s16HResolution);
        dest.writeInt(this.s16VResolution);
        dest.writeInt(this.s16FrameRate);
        // A null enScanType is written as a null marker and comes back as null on the reading
        // side.
        dest.writeParcelable(this.enScanType, 0);
        System.out.println(s16HResolution+":"+s16VResolution+":"+
        		s16FrameRate+":"+enScanType+":");
    }

    @Override
    public int describeContents() {
        
        return 0;
    }

    public static final Parcelable.Creator<ST_VIDEO_INFO> CREATOR = new Creator<ST_VIDEO_INFO>() {
        @Override
        public ST_VIDEO_INFO createFromParcel(Parcel source) {
            return new ST_VIDEO_INFO(source);
        }

        @Override
        public ST_VIDEO_INFO[] newArray(int size) {
            return new ST_VIDEO_INFO[size];
        }
    };

}
