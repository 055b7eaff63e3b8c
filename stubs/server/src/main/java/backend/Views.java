// Stand-in for the app's backend, written from the app's calls: turns the Store's state into the
// JSON objects the app receives, with counts and flags computed for the caller.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;

final class Views {
    private final Store s;
    private final Gson gson = new Gson();

    Views(Store store) {
        this.s = store;
    }

    /** withSecrets adds token and firebase_jwt (account calls); withCast adds the live cast. */
    Models.User user(Store.U u, Store.U caller, boolean withSecrets, boolean withCast) {
        synchronized (s) {
            Models.User v = new Models.User();
            v.id = u.id;
            v.username = u.username;
            v.display_name = u.displayName;
            v.biography = u.biography == null ? "" : u.biography;
            v.web_url = Store.WEB + u.username;
            v.avatar = new Models.Image();
            // Every user has an avatar: the uploaded one, else a default drawn for that user.
            v.avatar.small_url = v.avatar.medium_url = v.avatar.large_url =
                    s.base + "/avatars/" + u.id + "?v=" + u.avatarVersion;
            v.num_followers = s.count(u.id, true);
            v.num_following = s.count(u.id, false);
            Store.C live = null;
            for (Store.C c : s.casts.values()) {
                if (!c.userId.equals(u.id)) continue;
                v.num_videos++;
                v.num_views += c.views;
                if (c.live) live = c;
            }
            v.is_live = live != null;
            v.is_following = s.follows(caller, u);
            v.is_followed_by = caller != null && s.follows(u, caller);
            if (caller == u || withSecrets) {
                v.email = u.email;
                v.preference = new Models.Preference();
            }
            if (withSecrets) {
                v.token = u.token;
                v.firebase_jwt = Tokens.firebaseJwt(s.secret, u.id);
            }
            if (withCast) {
                // The app reads user.cast without a null check: an offline user gets an empty
                // cast (stage 0, no video_url), which it shows as offline.
                v.cast = live != null ? cast(live, caller) : new Models.Cast();
                if (live == null) v.cast.snapshot = new Models.Image();
            }
            return v;
        }
    }

    List<Models.User> users(List<Store.U> list, Store.U caller) {
        synchronized (s) {
            List<Models.User> out = new ArrayList<>();
            for (Store.U u : list) out.add(user(u, caller, false, false));
            return out;
        }
    }

    Models.App app(Models.App a) {
        synchronized (s) {
            Models.App v = gson.fromJson(gson.toJsonTree(a), Models.App.class);
            Set<String> players = new LinkedHashSet<>();
            v.num_casts = 0;
            for (Store.C c : s.casts.values()) {
                if (c.app != null && c.app.id.equals(a.id)) {
                    v.num_casts++;
                    players.add(c.userId);
                }
            }
            v.num_users = players.size();
            if (v.icon == null) v.icon = new Models.Image();
            if (v.poster == null) v.poster = new Models.Image();
            return v;
        }
    }

    List<Models.App> apps(List<Models.App> list) {
        synchronized (s) {
            List<Models.App> out = new ArrayList<>();
            for (Models.App a : list) out.add(app(a));
            return out;
        }
    }

    Models.Cast cast(Store.C c, Store.U caller) {
        synchronized (s) {
            Models.Cast v = new Models.Cast();
            v.id = c.id;
            v.token = c.token;
            v.title = c.title;
            v.live = c.live;
            v.stage = c.stage;
            v.address = c.address;
            v.video_duration = c.duration;
            v.num_likers = c.likers.size();
            v.num_haters = c.haters.size();
            v.num_views = c.views;
            v.created_at = Tokens.iso(c.createdAt);
            v.updated_at = Tokens.iso(c.updatedAt);
            v.video_url = c.videoUrl;
            v.web_url = Store.WEB + "v/" + c.token;
            v.is_liked_by = caller != null && c.likers.contains(caller.id);
            v.is_hated_by = caller != null && c.haters.contains(caller.id);
            v.snapshot = new Models.Image();
            v.user = user(s.users.get(c.userId), caller, false, false);
            v.app = c.app == null ? null : app(c.app);
            v.device = c.device;
            return v;
        }
    }

    List<Models.Cast> casts(List<Store.C> list, Store.U caller) {
        synchronized (s) {
            List<Models.Cast> out = new ArrayList<>();
            for (Store.C c : list) out.add(cast(c, caller));
            return out;
        }
    }
}
