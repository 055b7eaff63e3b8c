/*
 * Model of a device by platform, model and release, passable in a Parcel or as Serializable, and
 * sent as a single header string through toString. The Parcel constructor and writeToParcel must
 * keep the same three-string order.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The device a cast was made on, or the one an account is created from.
 */
public class Device implements Parcelable, Serializable {
    /**
     * Lets Android rebuild a Device from a Parcel through the package-private constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(final Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(final int size) {
            return new Device[size];
        }
    };
    public String platform;
    public String model;
    public String platform_release;

    public Device() {
    }

    /**
     * The reads must follow writeToParcel's order exactly, or the fields shift into each other.
     */
    Device(final Parcel in) {
        this.platform = in.readString();
        this.model = in.readString();
        this.platform_release = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors inside, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.platform);
        dest.writeString(this.model);
        dest.writeString(this.platform_release);
    }

    /**
     * The value of the X-Device header: platform, model and release joined by ';'. A null field
     * shows as "null".
     */
    @Override
    public String toString() {
        return platform + ";" + model + ";" + platform_release;
    }
}
