/*
 * Empty Parcelable and Serializable type: writing it puts nothing in the Parcel, and reading it
 * back just builds a fresh instance.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Carried by Cast only; no caller reads a field of it, so it holds none and its parcel is empty.
 */
public class Orientaion implements Parcelable, Serializable {
    public static final Creator<Orientaion> CREATOR = new Creator<Orientaion>() {
        @Override
        public Orientaion createFromParcel(final Parcel in) {
            // Reads nothing, matching the empty writeToParcel; any field added must be written and
            // read in both places.
            return new Orientaion();
        }

        @Override
        public Orientaion[] newArray(final int size) {
            return new Orientaion[size];
        }
    };

    public Orientaion() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }
}
