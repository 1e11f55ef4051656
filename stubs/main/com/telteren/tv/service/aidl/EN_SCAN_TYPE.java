// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable because ST_VIDEO_INFO writes it with writeParcelable; travels as its ordinal. */
public enum EN_SCAN_TYPE implements Parcelable {
    E_0, E_1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<EN_SCAN_TYPE> CREATOR = new Parcelable.Creator<EN_SCAN_TYPE>() {
        @Override
        public EN_SCAN_TYPE createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public EN_SCAN_TYPE[] newArray(int size) {
            return new EN_SCAN_TYPE[size];
        }
    };
}
