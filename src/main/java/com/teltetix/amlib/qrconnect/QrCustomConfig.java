/*
 * Resolves each QR screen setting by asking the caller's CustomObjectBundle first, then falling
 * back to a built-in resource id or the 30-second default. The bundle travels as a Parcelable, so
 * its parcel constructor and writeToParcel must keep the same field order. The getters only read,
 * so they can be called any number of times with the same result.
 */
package com.teltetix.amlib.qrconnect;

import android.os.Parcel;
import android.os.Parcelable;

import app.res.AppResources;
import app.res.StringIds;

/**
 * The QR screen's texts, failure image and Wi-Fi wait, from the caller's CustomObjectBundle where
 * it sets them and from the defaults otherwise.
 */
public class QrCustomConfig {
    /**
     * 30000 ms, used when the bundle's timeout is 0 or negative.
     */
    private static final long DEFAULT_TIMEOUT = 30000;

    private final CustomObjectBundle bundle;

    public QrCustomConfig(CustomObjectBundle bundle) {
        // A null bundle becomes an all-zero one, so every getter returns its default and none of
        // them needs a null check.
        this.bundle = bundle != null ? bundle : new CustomObjectBundle(0, 0, 0, 0, 0, 0);
    }

    public int getFailedMessage() {
        return orDefault(bundle.failedMessage, StringIds.qr_failed_message);
    }

    public int getConnectedMessage() {
        return orDefault(bundle.connectedMessage, StringIds.qr_connected_message);
    }

    public int getConnectingMessage() {
        return orDefault(bundle.connectingMessage, StringIds.qr_connecting_message);
    }

    public int getButtonText() {
        return orDefault(bundle.buttonText, StringIds.qr_button_text);
    }

    public int getFailedImage() {
        return orDefault(bundle.failedImage, AppResources.qr_failed);
    }

    public long getTimeout() {
        // Unlike the resource ids, a negative timeout also falls back: for example, -5 gives
        // 30000, while 5000 stays 5000.
        return bundle.timeout > 0 ? bundle.timeout : DEFAULT_TIMEOUT;
    }

    private static int orDefault(int resId, int defaultResId) {
        // 0 is never a valid Android resource id, which is why it can mean unset. Any other value
        // is returned as is, without a check that it exists.
        return resId != 0 ? resId : defaultResId;
    }

    /**
     * A caller's customisation, passed under the extra "qr.custom.object.bundle.key". A 0 resource
     * id or timeout means the default.
     */
    public static class CustomObjectBundle implements Parcelable {
        private final int failedMessage;
        private final int connectedMessage;
        private final int connectingMessage;
        private final int buttonText;
        private final int failedImage;
        private final long timeout;

        /**
         * Messages are string ids with one %s for the network name; timeout is in ms.
         */
        public CustomObjectBundle(int failedMessage, int connectedMessage, int connectingMessage,
                                  int buttonText, int failedImage, long timeout) {
            this.failedMessage = failedMessage;
            this.connectedMessage = connectedMessage;
            this.connectingMessage = connectingMessage;
            this.buttonText = buttonText;
            this.failedImage = failedImage;
            this.timeout = timeout;
        }

        protected CustomObjectBundle(Parcel in) {
            // Reads in exactly the order writeToParcel writes, five ints and then the long.
            // Changing one side without the other shifts every later field.
            this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readLong());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(failedMessage);
            dest.writeInt(connectedMessage);
            dest.writeInt(connectingMessage);
            dest.writeInt(buttonText);
            dest.writeInt(failedImage);
            dest.writeLong(timeout);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no special contents to report.
            return 0;
        }

        /**
         * Lets Intent extras rebuild the bundle from its parcel through the parcel constructor.
         */
        public static final Creator<CustomObjectBundle> CREATOR = new Creator<CustomObjectBundle>() {
            @Override
            public CustomObjectBundle createFromParcel(Parcel in) {
                return new CustomObjectBundle(in);
            }

            @Override
            public CustomObjectBundle[] newArray(int size) {
                return new CustomObjectBundle[size];
            }
        };
    }
}
