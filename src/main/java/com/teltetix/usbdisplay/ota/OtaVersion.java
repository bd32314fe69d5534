/*
 * Describes a firmware version (date, upgrade flag, a string list last, latest_version and a
 * nested OtaInfo) and moves it through a Parcel. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so any change to one must be made to the other.
 */
package com.teltetix.usbdisplay.ota;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OtaVersion implements Parcelable {
    private String date;
    private boolean upgrade;
    private ArrayList<String> last;
    private String latest_version;
    private OtaInfo ota_info;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OtaVersion> CREATOR = new Parcelable.Creator<OtaVersion>() {
        public OtaVersion createFromParcel(Parcel in) {
            return new OtaVersion(in);
        }

        public OtaVersion[] newArray(int size) {
            return new OtaVersion[size];
        }
    };

    protected OtaVersion(Parcel in) {
        date = in.readString();
        upgrade = in.readByte() != 0;
        // A marker byte tells a null list from an empty one: 0 means null, 1 means a list follows,
        // as writeToParcel writes it.
        if (in.readByte() == 0x01) {
            last = new ArrayList<String>();
            in.readList(last, String.class.getClassLoader());
        } else {
            last = null;
        }
        latest_version = in.readString();
        // readValue and writeValue store the Parcelable's class name with it, so a null ota_info
        // comes back as null and a present one is rebuilt through OtaInfo.CREATOR.
        ota_info = (OtaInfo)in.readValue(OtaInfo.class.getClassLoader());
    }

    public String getDate() {
        return date;
    }

    public boolean getUpgrade() {
        return upgrade;
    }

    /**
     * Returns the field itself, so a caller's changes to the list reach this object.
     */
    public ArrayList getLast() {
        return last;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public OtaInfo getOTAInfo() {
        return ota_info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeByte((byte) (upgrade ? 0x01 : 0x00));
        if (last == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(last);
        }
        dest.writeString(latest_version);
        dest.writeValue(ota_info);
    }
}
