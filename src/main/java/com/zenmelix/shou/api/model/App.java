/*
 * Holds the fields of one app record and copies them to and from an Android Parcel so an App can
 * be passed between components; Serializable covers Java serialization as well. The Parcel
 * constructor must read values in exactly the order writeToParcel writes them, because a Parcel
 * carries no field names.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class App implements Parcelable, Serializable {
    /**
     * Rebuilds App instances from a Parcel through the package-private constructor; Android finds
     * this field by the name CREATOR, so it must stay public and static.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(final Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(final int size) {
            return new App[size];
        }
    };
    public String id;
    public String label;
    public String name;
    public String platform;
    public String package_name;
    public double timestamp;
    public String created_at;
    public String updated_at;
    public String store_url;
    public int num_casts;
    public int num_users;
    public Image poster;
    public Image icon;

    public App() {
    }

    /**
     * Reads fields in the same sequence writeToParcel writes them, icon before poster in both
     * places even though the fields are declared the other way round. A new field has to be added
     * at the same position in both methods.
     */
    App(final Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.name = in.readString();
        this.platform = in.readString();
        this.package_name = in.readString();
        this.timestamp = in.readDouble();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.store_url = in.readString();
        this.num_casts = in.readInt();
        this.num_users = in.readInt();
        this.icon = in.readParcelable(Image.class.getClassLoader());
        this.poster = in.readParcelable(Image.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeString(this.name);
        dest.writeString(this.platform);
        dest.writeString(this.package_name);
        dest.writeDouble(this.timestamp);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.store_url);
        dest.writeInt(this.num_casts);
        dest.writeInt(this.num_users);
        dest.writeParcelable(this.icon, 0);
        dest.writeParcelable(this.poster, 0);
    }
}
