/*
 * Holds capture settings with built-in defaults and passes them through a Parcel in the field
 * order below.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Preference implements Parcelable, Serializable {
    public static final Creator<Preference> CREATOR = new Creator<Preference>() {
        @Override
        public Preference createFromParcel(final Parcel in) {
            return new Preference(in);
        }

        @Override
        public Preference[] newArray(final int size) {
            return new Preference[size];
        }
    };
    /**
     * These defaults apply only to objects made with the no-argument constructor; the Parcel
     * constructor overwrites every field with the stored values.
     */
    public int video_source_engine = 2;
    public int video_encoding_engine = 1;
    public int video_resolution = 720;
    public boolean video_swap_uv = false;
    public int audio_source = 0;

    public Preference() {
    }

    /**
     * Reads the five values in the same order writeToParcel writes them.
     */
    Preference(final Parcel in) {
        this.video_source_engine = in.readInt();
        this.video_encoding_engine = in.readInt();
        this.video_resolution = in.readInt();
        // video_swap_uv travels as a single byte, 1 for true, and reads back as true for any
        // nonzero byte.
        this.video_swap_uv = in.readByte() != 0;
        this.audio_source = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.video_source_engine);
        dest.writeInt(this.video_encoding_engine);
        dest.writeInt(this.video_resolution);
        dest.writeByte(this.video_swap_uv ? (byte) 1 : (byte) 0);
        dest.writeInt(this.audio_source);
    }
}
