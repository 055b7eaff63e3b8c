/*
 * Parcelable and Serializable holder of three picture URLs. The Parcel constructor reads them in
 * the same small, medium, large order that writeToParcel writes them.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * URLs of one picture in three sizes. Any of them may be null.
 */
public class Image implements Parcelable, Serializable {
    /**
     * Used when a User reads its avatar back with readParcelable.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(final Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(final int size) {
            return new Image[size];
        }
    };
    public String small_url;
    public String medium_url;
    public String large_url;

    public Image() {
    }

    /**
     * Changing this order without changing writeToParcel would swap the URLs.
     */
    Image(final Parcel in) {
        this.small_url = in.readString();
        this.medium_url = in.readString();
        this.large_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.small_url);
        dest.writeString(this.medium_url);
        dest.writeString(this.large_url);
    }
}
