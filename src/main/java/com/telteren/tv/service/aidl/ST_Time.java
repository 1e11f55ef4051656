/*
 * Carries a date and time of day between processes by extending Time and flattening six of its
 * fields into a Parcel. writeToParcel and the private Parcel constructor must use the same field
 * order, and CREATOR is how the framework rebuilds instances.
 */
package com.telteren.tv.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

public class ST_Time extends Time implements Parcelable {

    public ST_Time() {

    }

    /**
     * Values are stored as given with no range check; Time counts months from zero, so March is
     * passed as 2.
     */
    public  ST_Time(int year, int month,int monthDay, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.monthDay = monthDay;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Only these six fields are restored; the timezone and other Time fields are not sent.
     */
    private ST_Time(Parcel in) {
        this.year = in.readInt();
        this.month = in.readInt();
        this.monthDay = in.readInt();
        this.hour = in.readInt();
        this.minute = in.readInt();
        this.second = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.monthDay);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
    }

    public static final Parcelable.Creator<ST_Time> CREATOR = new Creator<ST_Time>() {
        @Override
        public ST_Time createFromParcel(Parcel source) {
            return new ST_Time(source);
        }

        @Override
        public ST_Time[] newArray(int size) {
            return new ST_Time[size];
        }
    };
}
