/*
 * Carries the configuration file name, firmware file name and enforce flag of an update across a
 * Parcel. The Parcel constructor and writeToParcel must keep the same order: two strings, then one
 * byte.
 */
package com.teltetix.usbdisplay.ota;

import android.os.Parcel;
import android.os.Parcelable;

public class OtaInfo implements Parcelable {

    private String ota_conf_file;
    private String ota_fw_file;
    private boolean ota_enforce;

    @Override
    public int describeContents() {
        return 0;
    }

    public final static Parcelable.Creator<OtaInfo> CREATOR = new Parcelable.Creator<OtaInfo>() {
        public OtaInfo createFromParcel(Parcel in) {
            return new OtaInfo(in);
        }

        public OtaInfo[] newArray(int size) {
            return new OtaInfo[size];
        }
    };

    protected OtaInfo(Parcel in) {
        ota_conf_file = in.readString();
        ota_fw_file = in.readString();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        ota_enforce = in.readByte() != 0;
    }

    public String getOTAConf() {
        return ota_conf_file;
    }

    public String getOTAFwFile() {
        return ota_fw_file;
    }

    public boolean isForceOTA() {
        return ota_enforce;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ota_conf_file);
        dest.writeString(ota_fw_file);
        dest.writeByte((byte) (ota_enforce ? 0x01 : 0x00));
    }
}
