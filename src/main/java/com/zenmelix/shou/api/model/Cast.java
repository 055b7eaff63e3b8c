/*
 * Holds one cast record: its title and stage, video size and duration, like, hate and view counts,
 * like and hate flags, and nested user, app, snapshot, orientation and device objects. Like App it
 * round-trips through a Parcel, with the constructor mirroring writeToParcel field for field, and
 * it is also Serializable.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Cast implements Parcelable, Serializable {
    /**
     * Values for stage; the parcel code stores stage as a plain int, so any int, not only 0 to 5,
     * survives a round trip.
     */
    public static final int STAGE_UNKN = 0;
    public static final int STAGE_LIVE = 1;
    public static final int STAGE_PROC = 2;
    public static final int STAGE_DONE = 3;
    public static final int STAGE_FAIL = 4;
    public static final int STAGE_CLOU = 5;
    public static final Creator<Cast> CREATOR = new Creator<Cast>() {
        @Override
        public Cast createFromParcel(final Parcel in) {
            return new Cast(in);
        }

        @Override
        public Cast[] newArray(final int size) {
            return new Cast[size];
        }
    };
    public String id;
    public String token;
    public String title;
    public boolean live;
    public String address;
    public int stage;
    public int video_width;
    public int video_height;
    public double video_duration;
    public int num_likers;
    public int num_haters;
    public int num_views;
    public String created_at;
    public String updated_at;
    public String video_url;
    public String web_url;
    public boolean is_liked_by;
    public boolean is_hated_by;
    public Image snapshot;
    public User user;
    public App app;
    public Orientaion orientaion;
    public Device device;

    public Cast() {
    }

    /**
     * Must match writeToParcel order exactly: video_duration is read after num_views rather than
     * where it is declared, and the nested objects follow in the order user, snapshot, app,
     * orientaion, device. Booleans travel as one byte each, and any nonzero byte reads back as
     * true.
     */
    Cast(final Parcel in) {
        this.id = in.readString();
        this.token = in.readString();
        this.title = in.readString();
        this.live = in.readByte() != 0;
        this.address = in.readString();
        this.stage = in.readInt();
        this.video_width = in.readInt();
        this.video_height = in.readInt();
        this.num_likers = in.readInt();
        this.num_haters = in.readInt();
        this.num_views = in.readInt();
        this.video_duration = in.readDouble();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.video_url = in.readString();
        this.web_url = in.readString();
        this.is_liked_by = in.readByte() != 0;
        this.is_hated_by = in.readByte() != 0;
        this.user = in.readParcelable(User.class.getClassLoader());
        this.snapshot = in.readParcelable(Image.class.getClassLoader());
        this.app = in.readParcelable(App.class.getClassLoader());
        this.orientaion = in.readParcelable(Orientaion.class.getClassLoader());
        this.device = in.readParcelable(Device.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.id);
        dest.writeString(this.token);
        dest.writeString(this.title);
        // Booleans are written as byte 1 or 0, matched by the != 0 tests in the constructor.
        dest.writeByte(this.live ? (byte) 1 : (byte) 0);
        dest.writeString(this.address);
        dest.writeInt(this.stage);
        dest.writeInt(this.video_width);
        dest.writeInt(this.video_height);
        dest.writeInt(this.num_likers);
        dest.writeInt(this.num_haters);
        dest.writeInt(this.num_views);
        dest.writeDouble(this.video_duration);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.video_url);
        dest.writeString(this.web_url);
        dest.writeByte(this.is_liked_by ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_hated_by ? (byte) 1 : (byte) 0);
        // writeParcelable also records each object's class so readParcelable can recreate it with
        // the given class loader; a null field is written as null and read back as null.
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.snapshot, 0);
        dest.writeParcelable(this.app, 0);
        dest.writeParcelable(this.orientaion, 0);
        dest.writeParcelable(this.device, 0);
    }
}
