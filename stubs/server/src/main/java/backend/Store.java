// Stand-in for the app's backend, written from the app's calls: its state (users, follows, casts,
// likes, apps, virtual casts) and the operations on it. Every method holds the Store's lock
// (Views takes the same lock).
package backend;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {
    static final int STAGE_UNKN = 0;
    static final int STAGE_LIVE = 1;
    static final int STAGE_DONE = 3;
    /** Host of the web links (the app's UrlInterpreterActivity reads "/<username>" and "/v/<token>"). */
    static final String WEB = "http://streamapp.example/";

    /** An HTTP error with its status; Main answers it as {"error": message}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class U {
        String id, token, email, username, displayName, biography, salt, hash;
        byte[] avatar;
        int avatarVersion;
        Models.Device device;
        Models.App lastApp;
    }

    static final class C {
        String id, token, title, userId, address, videoUrl;
        Models.App app;
        Models.Device device;
        long createdAt, updatedAt;
        boolean live;
        int stage, views;
        double duration;
        final Set<String> likers = new LinkedHashSet<>();
        final Set<String> haters = new LinkedHashSet<>();
    }

    static final class Follow {
        final String from, to;

        Follow(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    final String base;
    final String secret;
    private final String firebaseUrl;
    private Firebase rooms;
    final Map<String, U> users = new LinkedHashMap<>();
    private final List<Follow> follows = new ArrayList<>();
    final Map<String, C> casts = new LinkedHashMap<>();
    private final Map<String, Models.App> apps = new LinkedHashMap<>();
    private final Map<String, String> socials = new HashMap<>();
    private final Map<String, String> resets = new HashMap<>();
    private final Map<String, List<Models.VirtualCast>> virtualCasts = new HashMap<>();
    private int nextUser = 1, nextCast = 1;

    Store(String base, String secret, String firebaseUrl, Models.App[] seed) {
        this.base = base;
        this.secret = secret;
        this.firebaseUrl = firebaseUrl;
        for (Models.App a : seed) {
            apps.put(a.id, a);
        }
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- accounts

    private static void setPassword(U u, String password) {
        u.salt = Tokens.random();
        u.hash = Tokens.sha256(u.salt + password);
    }

    private U byName(String username) {
        for (U u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private U byEmail(String email) {
        for (U u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private U newUser(String username) {
        U u = new U();
        u.id = String.valueOf(nextUser++);
        u.token = Tokens.random();
        u.username = username;
        users.put(u.id, u);
        liveStatus(u.id, false);
        return u;
    }

    /** Applies an Account's non-null fields; checks that a new username or email is free. */
    private void apply(U u, Models.Account a) {
        if (a.username != null) {
            U other = byName(a.username);
            if (a.username.isEmpty()) throw new Fail(400, "username is empty");
            if (other != null && other != u) throw new Fail(409, "username is taken");
            u.username = a.username;
        }
        if (a.email != null) {
            U other = byEmail(a.email);
            if (other != null && other != u) throw new Fail(409, "email is taken");
            u.email = a.email;
        }
        if (a.password != null) setPassword(u, a.password);
        if (a.display_name != null) u.displayName = a.display_name;
        if (a.biography != null) u.biography = a.biography;
        if (a.device != null) u.device = a.device;
        if (a.avatar_base64 != null) {
            try {
                u.avatar = Base64.getMimeDecoder().decode(a.avatar_base64);
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "avatar_base64 is not base64");
            }
            u.avatarVersion++;
        }
    }

    synchronized U create(Models.Account a) {
        if (a == null || empty(a.email) || empty(a.username) || empty(a.password)) {
            throw new Fail(400, "email, username and password are needed");
        }
        if (byName(a.username) != null) throw new Fail(409, "username is taken");
        if (byEmail(a.email) != null) throw new Fail(409, "email is taken");
        U u = newUser(a.username);
        apply(u, a);
        return u;
    }

    synchronized U login(String identify, String password) {
        if (empty(identify) || password == null) throw new Fail(400, "identify and password are needed");
        U u = identify.contains("@") ? byEmail(identify) : byName(identify);
        if (u == null || u.hash == null || !u.hash.equals(Tokens.sha256(u.salt + password))) {
            throw new Fail(401, "wrong username, email or password");
        }
        return u;
    }

    synchronized U social(String token, String provider, String openId) {
        if (empty(token) || empty(provider)) throw new Fail(400, "token and provider are needed");
        // A WeChat sign-in sends only a one-time code, which WeChat's server turns into the user's
        // open id; the WeChat stand-in writes that open id before the code's first '.'.
        if (empty(openId) && provider.equals("wechat") && token.indexOf('.') > 0) {
            openId = token.substring(0, token.indexOf('.'));
        }
        String key = provider + ":" + (empty(openId) ? token : openId);
        String id = socials.get(key);
        if (id != null) return users.get(id);
        String stem = provider.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        int n = 1;
        while (byName(stem + n) != null) n++;
        U u = newUser(stem + n);
        u.displayName = u.username;
        socials.put(key, u.id);
        return u;
    }

    synchronized U update(U me, Models.Account a) {
        if (a == null) throw new Fail(400, "no account given");
        apply(me, a);
        return me;
    }

    synchronized U recover(String email) {
        if (empty(email)) throw new Fail(400, "email is needed");
        U u = byEmail(email);
        if (u == null) throw new Fail(404, "no account with that email");
        String t = Tokens.random();
        resets.put(t, u.id);
        System.out.println("password reset for " + u.email + ": token " + t + " ("
                + WEB + "account/password/edit?reset_password_token=" + t + ")");
        return u;
    }

    synchronized U reset(String password, String token) {
        if (empty(password) || empty(token)) throw new Fail(400, "password and token are needed");
        String id = resets.remove(token);
        if (id == null) throw new Fail(404, "unknown reset token");
        U u = users.get(id);
        setPassword(u, password);
        return u;
    }

    /** The caller named by "Authorization: Token <token>", or null. */
    synchronized U caller(String header) {
        if (header == null || !header.startsWith("Token ")) return null;
        String t = header.substring(6).trim();
        for (U u : users.values()) if (u.token.equals(t)) return u;
        return null;
    }

    synchronized U user(String idOrUsername) {
        U u = users.get(idOrUsername);
        if (u == null) u = byName(idOrUsername);
        if (u == null) throw new Fail(404, "unknown user");
        return u;
    }

    synchronized byte[] avatar(String id) {
        U u = users.get(id);
        return u == null ? null : u.avatar;
    }

    // ---- follows

    boolean follows(U from, U to) {
        if (from == null) return false;
        for (Follow f : follows) if (f.from.equals(from.id) && f.to.equals(to.id)) return true;
        return false;
    }

    int count(String id, boolean followers) {
        int n = 0;
        for (Follow f : follows) if ((followers ? f.to : f.from).equals(id)) n++;
        return n;
    }

    synchronized void follow(U me, U target, boolean on) {
        if (me == target) throw new Fail(400, "you can't follow yourself");
        boolean now = follows(me, target);
        if (on && !now) {
            follows.add(new Follow(me.id, target.id));
        } else if (!on && now) {
            follows.removeIf(f -> f.from.equals(me.id) && f.to.equals(target.id));
        }
    }

    /** Followers (or followed users) of u, newest follow first. */
    synchronized List<U> follows(U u, boolean followers) {
        List<U> out = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow f = follows.get(i);
            if ((followers ? f.to : f.from).equals(u.id)) out.add(users.get(followers ? f.from : f.to));
        }
        return out;
    }

    synchronized List<U> searchUsers(String q) {
        String s = q.toLowerCase(Locale.ROOT);
        List<U> out = new ArrayList<>();
        for (U u : users.values()) {
            if (u.username.toLowerCase(Locale.ROOT).contains(s)
                    || (u.displayName != null && u.displayName.toLowerCase(Locale.ROOT).contains(s))) {
                out.add(u);
            }
        }
        return out;
    }

    // ---- casts

    synchronized C cast(String token) {
        C c = casts.get(token);
        if (c == null) throw new Fail(404, "unknown cast");
        return c;
    }

    private C own(U me, String token) {
        C c = cast(token);
        if (!c.userId.equals(me.id)) throw new Fail(403, "not your cast");
        return c;
    }

    synchronized C viewed(String token) {
        C c = cast(token);
        c.views++;
        return c;
    }

    synchronized C delete(U me, String token) {
        C c = own(me, token);
        casts.remove(token);
        return c;
    }

    synchronized void retitle(U me, String token, String title) {
        if (title == null) throw new Fail(400, "title is needed");
        C c = own(me, token);
        c.title = title;
        c.updatedAt = System.currentTimeMillis();
    }

    /** like=true works on likers, else on haters; adding one removes the other. */
    synchronized C rate(U me, String token, boolean like, boolean on) {
        C c = cast(token);
        Set<String> mine = like ? c.likers : c.haters;
        Set<String> other = like ? c.haters : c.likers;
        if (on) {
            mine.add(me.id);
            other.remove(me.id);
        } else {
            mine.remove(me.id);
        }
        return c;
    }

    /** Casts newest first, those of one user (userId) or one app (appId) when given. */
    synchronized List<C> casts(String userId, String appId) {
        List<C> all = new ArrayList<>(casts.values());
        List<C> out = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            C c = all.get(i);
            if (userId != null && !c.userId.equals(userId)) continue;
            if (appId != null && (c.app == null || !c.app.id.equals(appId))) continue;
            out.add(c);
        }
        return out;
    }

    synchronized List<C> searchCasts(String q) {
        String s = q.toLowerCase(Locale.ROOT);
        List<C> out = new ArrayList<>();
        for (C c : casts(null, null)) {
            if (c.title != null && c.title.toLowerCase(Locale.ROOT).contains(s)) out.add(c);
        }
        return out;
    }

    /** The app named by package_name (added to the apps when new) becomes the caller's app. */
    synchronized void castInfo(U me, String packageName, String label) {
        if (empty(packageName)) throw new Fail(400, "package_name is needed");
        Models.App app = null;
        for (Models.App a : apps.values()) if (packageName.equals(a.package_name)) app = a;
        if (app == null) {
            app = new Models.App();
            int n = apps.size() + 1;
            while (apps.containsKey(String.valueOf(n))) n++;
            app.id = String.valueOf(n);
            app.label = app.name = empty(label) ? packageName : label;
            app.package_name = packageName;
            app.platform = "android";
            app.created_at = app.updated_at = Tokens.iso(System.currentTimeMillis());
            apps.put(app.id, app);
        }
        me.lastApp = app;
        for (C c : casts.values()) if (c.live && c.userId.equals(me.id)) c.app = app;
    }

    // ---- live casts (Live feeds these)

    synchronized C startCast(U me, String title, Models.Device device, String address) {
        for (C c : casts.values()) {
            if (c.live && c.userId.equals(me.id)) endCast(c);
        }
        liveStatus(me.id, true);
        C c = new C();
        c.id = String.valueOf(nextCast++);
        c.token = Tokens.random().substring(0, 12);
        c.title = title;
        c.userId = me.id;
        c.address = address;
        c.device = device != null ? device : me.device;
        c.app = me.lastApp;
        c.createdAt = c.updatedAt = System.currentTimeMillis();
        c.live = true;
        c.stage = STAGE_LIVE;
        casts.put(c.token, c);
        return c;
    }

    synchronized void segment(C c, double seconds, String playlistUrl) {
        c.duration += seconds;
        c.videoUrl = playlistUrl;
        c.updatedAt = System.currentTimeMillis();
    }

    synchronized void endCast(C c) {
        c.live = false;
        liveStatus(c.userId, false);
        c.stage = c.videoUrl == null ? STAGE_UNKN : STAGE_DONE;
        c.updatedAt = System.currentTimeMillis();
    }

    /**
     * Sets rooms/<uid>/live/status, which the app's player and PushService watch: false from the
     * account's creation, true while a live stream flows in. The database client signs in with
     * the secret, as the backend of the real service does.
     */
    private void liveStatus(String userId, boolean live) {
        if (rooms == null) {
            Firebase root = new Firebase(firebaseUrl);
            root.authWithCustomToken(secret, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                }

                @Override
                public void onAuthenticationError(FirebaseError error) {
                    System.out.println("realtime database refused the secret: " + error.getMessage());
                }
            });
            rooms = root.child("rooms");
        }
        rooms.child(userId).child("live/status").setValue(live);
    }

    // ---- apps

    synchronized Models.App app(String id) {
        Models.App a = apps.get(id);
        if (a == null) throw new Fail(404, "unknown app");
        return a;
    }

    synchronized List<Models.App> apps() {
        return new ArrayList<>(apps.values());
    }

    /** Users with casts of that app, the latest caster first. */
    synchronized List<U> appUsers(String appId) {
        app(appId);
        Set<U> out = new LinkedHashSet<>();
        for (C c : casts(null, appId)) out.add(users.get(c.userId));
        return new ArrayList<>(out);
    }

    /** Other apps cast by users who cast this app, most shared users first. */
    synchronized List<Models.App> influx(String appId) {
        app(appId);
        Set<String> players = new LinkedHashSet<>();
        for (C c : casts(null, appId)) players.add(c.userId);
        final Map<String, Set<String>> shared = new LinkedHashMap<>();
        for (C c : casts.values()) {
            if (c.app == null || c.app.id.equals(appId) || !players.contains(c.userId)) continue;
            shared.computeIfAbsent(c.app.id, k -> new LinkedHashSet<>()).add(c.userId);
        }
        List<String> ids = new ArrayList<>(shared.keySet());
        ids.sort((a, b) -> shared.get(b).size() - shared.get(a).size());
        List<Models.App> out = new ArrayList<>();
        for (String id : ids) out.add(apps.get(id));
        return out;
    }

    synchronized List<Models.App> searchApps(String q) {
        String s = q.toLowerCase(Locale.ROOT);
        List<Models.App> out = new ArrayList<>();
        for (Models.App a : apps.values()) {
            for (String f : new String[] {a.label, a.name, a.package_name}) {
                if (f != null && f.toLowerCase(Locale.ROOT).contains(s)) {
                    out.add(a);
                    break;
                }
            }
        }
        return out;
    }

    // ---- virtual casts

    synchronized Models.VirtualCast addVirtualCast(U me, Models.VirtualCast v, Models.Device device) {
        if (v == null) throw new Fail(400, "no virtual cast given");
        v.device = device;
        virtualCasts.computeIfAbsent(me.id, k -> new ArrayList<>()).add(v);
        return v;
    }
}
