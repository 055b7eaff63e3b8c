// Stand-in for the app's backend, written from the app's calls: the JSON shapes, with the same
// field names as the app's model classes (com.zenmelix.shou.api.model).
package backend;

import java.util.List;

final class Models {
    private Models() {
    }

    static class Image {
        String small_url;
        String medium_url;
        String large_url;
    }

    static class Device {
        String platform;
        String model;
        String platform_release;
    }

    static class Preference {
        int video_source_engine = 2;
        int video_encoding_engine = 1;
        int video_resolution = 720;
        boolean video_swap_uv = false;
        int audio_source = 0;
    }

    static class Account {
        String email;
        String username;
        String password;
        String display_name;
        String biography;
        String avatar_base64;
        Device device;
    }

    static class User {
        String id;
        String token;
        String web_url;
        String email;
        String username;
        String display_name;
        String biography;
        String firebase_jwt;
        Image avatar;
        int num_views;
        int num_videos;
        int num_followers;
        int num_following;
        boolean is_following;
        boolean is_followed_by;
        boolean is_live;
        Preference preference;
        Cast cast;
    }

    static class App {
        String id;
        String label;
        String name;
        String platform;
        String package_name;
        double timestamp;
        String created_at;
        String updated_at;
        String store_url;
        int num_casts;
        int num_users;
        Image poster;
        Image icon;
    }

    static class Cast {
        String id;
        String token;
        String title;
        boolean live;
        String address;
        int stage;
        int video_width;
        int video_height;
        double video_duration;
        int num_likers;
        int num_haters;
        int num_views;
        String created_at;
        String updated_at;
        String video_url;
        String web_url;
        boolean is_liked_by;
        boolean is_hated_by;
        Image snapshot;
        User user;
        App app;
        Device device;
    }

    static class Server {
        String address;
        String label;
        String region;
    }

    static class VirtualCast {
        int video_output_format;
        int video_source_engine;
        int video_encoding_engine;
        int video_orientation;
        int video_width;
        int video_height;
        int video_bitrate;
        boolean video_swap_uv;
        boolean video_show_touches;
        double duration;
        long size;
        int audio_source;
        List<String> app_names;
        /** From the X-Device header; kept with the virtual cast, not sent back. */
        transient Device device;
    }
}
