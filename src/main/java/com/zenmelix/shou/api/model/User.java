/*
 * Model of a user as the API returns it, passed between screens as a Parcelable or Serializable.
 * Strings, counters and flags are written first, then the nested avatar, preference and live cast,
 * each with writeParcelable so that readParcelable can rebuild it with the matching class loader.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcelable model of a user. token and firebase_jwt are set only on the signed-in account. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them.
 */
public class User implements Parcelable, Serializable {
    /**
     * Rebuilds a User through the Parcel constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(final Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(final int size) {
            return new User[size];
        }
    };
    public String id;
    /**
     * BaseAPI's Authorization header reads the token from Session, not from this field.
     */
    public String token;
    public String web_url;
    public String email;
    public String username;
    public String display_name;
    public String biography;
    public String firebase_jwt;
    public Image avatar;
    public int num_views;
    public int num_videos;
    public int num_followers;
    public int num_following;
    public boolean is_following;
    public boolean is_followed_by;
    public boolean is_live;
    /**
     * Must be Parcelable, since it is written with writeParcelable.
     */
    public Preference preference;
    /**
     * The user's live cast, when the server sends one.
     */
    public Cast cast;

    public User() {
    }

    /**
     * Package-private; reached only through CREATOR.
     */
    User(final Parcel in) {
        this.id = in.readString();
        this.token = in.readString();
        this.web_url = in.readString();
        this.email = in.readString();
        this.username = in.readString();
        this.display_name = in.readString();
        this.biography = in.readString();
        this.firebase_jwt = in.readString();
        this.num_views = in.readInt();
        this.num_videos = in.readInt();
        this.num_followers = in.readInt();
        this.num_following = in.readInt();
        // Each flag is one byte, so 1 reads as true and 0 reads as false.
        this.is_following = in.readByte() != 0;
        this.is_followed_by = in.readByte() != 0;
        this.is_live = in.readByte() != 0;
        // Each nested read passes its class's loader so the type named in the Parcel can be found.
        this.avatar = in.readParcelable(Image.class.getClassLoader());
        this.preference = in.readParcelable(Preference.class.getClassLoader());
        this.cast = in.readParcelable(Cast.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Any field added must be written here and read at the same position in the constructor.
        dest.writeString(this.id);
        dest.writeString(this.token);
        dest.writeString(this.web_url);
        dest.writeString(this.email);
        dest.writeString(this.username);
        dest.writeString(this.display_name);
        dest.writeString(this.biography);
        dest.writeString(this.firebase_jwt);
        dest.writeInt(this.num_views);
        dest.writeInt(this.num_videos);
        dest.writeInt(this.num_followers);
        dest.writeInt(this.num_following);
        // Written as bytes to match the readByte calls in the constructor.
        dest.writeByte(this.is_following ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_followed_by ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_live ? (byte) 1 : (byte) 0);
        // Nested objects may be null; readParcelable then returns null for that slot.
        dest.writeParcelable(this.avatar, 0);
        dest.writeParcelable(this.preference, 0);
        dest.writeParcelable(this.cast, 0);
    }
}
