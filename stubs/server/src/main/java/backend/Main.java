// Stand-in for the app's backend, written from the app's calls: a JDK HttpServer answering the
// app's Retrofit interfaces (com.zenmelix.shou.api.I*API) under /api, the avatars it stores, and
// (through Live) the live stream ingest and its HLS playlists.
// It also keeps each user's rooms/<uid>/live/status in the realtime database (see Store.liveStatus).
// Usage: backend.Main [PORT (8233)] [APPS_JSON (apps.json)] [FIREBASE_SECRET (env, else "secret")]
//        [FIREBASE_URL (http://127.0.0.1:5000)]
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class Main {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store;
    private final Views views;

    private Main(Store store) {
        this.store = store;
        this.views = new Views(store);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].isEmpty() ? Integer.parseInt(args[0]) : 8233;
        String appsPath = args.length > 1 && !args[1].isEmpty() ? args[1] : "apps.json";
        String secret = args.length > 2 ? args[2] : System.getenv("FIREBASE_SECRET");
        if (secret == null || secret.isEmpty()) secret = "secret";
        String firebaseUrl = args.length > 3 ? args[3] : "http://127.0.0.1:5000";

        Models.App[] seed;
        try (InputStreamReader r = new InputStreamReader(Files.newInputStream(Paths.get(appsPath)), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(r, Models.App[].class);
        }
        String base = "http://127.0.0.1:" + port;
        Store store = new Store(base, secret, firebaseUrl, seed);
        Main api = new Main(store);
        Live live = new Live(store);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/", api::handle);
        server.createContext("/avatars/", api::avatar);
        server.createContext("/live/", live::ingest);
        server.createContext("/hls/", live::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("backend stand-in: " + base + "/api (" + seed.length + " apps)");
    }

    // ---- plumbing

    static void send(HttpExchange ex, int code, String type, byte[] body) {
        try {
            if (body == null) {
                ex.sendResponseHeaders(code, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(code, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    static void sendError(HttpExchange ex, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Parses "a=1&b=2" (form bodies, queries and live stream names). */
    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One API request: its method, path segments after /api, the pieces a pattern matched. */
    private static final class Call {
        final HttpExchange ex;
        final String method;
        final String[] segs;
        final List<String> args = new ArrayList<>();
        int status = 200;
        private String body;

        Call(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            this.segs = path.split("/");
        }

        /** Matches a pattern such as "GET users/*" (method, then path); each * is kept in args. */
        boolean on(String pattern) {
            String[] p = pattern.split(" ");
            String[] ps = p[1].split("/");
            if (!p[0].equals(method) || ps.length != segs.length) return false;
            args.clear();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("*")) args.add(segs[i]);
                else if (!ps[i].equals(segs[i])) return false;
            }
            return true;
        }

        String arg() {
            return args.get(0);
        }

        String body() throws IOException {
            if (body == null) body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            return body;
        }

        String form(String key) throws IOException {
            return params(body()).get(key);
        }

        String query(String key) {
            String v = params(ex.getRequestURI().getRawQuery()).get(key);
            if (v == null) throw new Store.Fail(400, key + " is needed");
            return v;
        }

        <T> T json(Class<T> type) throws IOException {
            try {
                return GSON.fromJson(body(), type);
            } catch (JsonParseException e) {
                throw new Store.Fail(400, "bad JSON: " + e.getMessage());
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Call c = new Call(ex);
            Object out = route(c);
            if (out == null) {
                send(ex, 204, null, null);
            } else {
                send(ex, c.status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Store.Fail f) {
            sendError(ex, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, String.valueOf(e));
        }
    }

    private void avatar(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/avatars/".length());
        byte[] image = store.avatar(id);
        if (image == null && store.user(id) != null) {
            image = defaultAvatar(id);
        }
        if (image == null) {
            sendError(ex, 404, "no avatar");
        } else {
            boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            send(ex, 200, png ? "image/png" : "image/jpeg", image);
        }
    }

    /** A disc in a colour taken from the user id, for users who uploaded no avatar. */
    private static byte[] defaultAvatar(String id) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() % 360) / 360f, 0.5f, 0.8f));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- the endpoints (returns the JSON answer, or null for 204)

    private Object route(Call c) throws IOException {
        Store.U caller = store.caller(c.header("Authorization"));
        boolean post = "POST".equals(c.method);

        // Accounts
        if (c.on("POST accounts")) {
            c.status = 201;
            return secrets(store.create(c.json(Models.Account.class)));
        }
        if (c.on("POST accounts/login")) return secrets(store.login(c.form("identify"), c.form("password")));
        if (c.on("POST accounts/social")) {
            return secrets(store.social(c.form("token"), c.form("provider"), c.form("open_id")));
        }
        if (c.on("PUT accounts/me")) return secrets(store.update(me(caller), c.json(Models.Account.class)));
        if (c.on("POST accounts/password/recover")) {
            return views.user(store.recover(c.form("email")), caller, false, false);
        }
        if (c.on("POST accounts/password/reset")) return secrets(store.reset(c.form("password"), c.form("token")));

        // Users
        if (c.on("GET users/*")) return views.user(store.user(c.arg()), caller, false, true);
        if (c.on("POST users/*/follow") || c.on("DELETE users/*/follow")) {
            Store.U me = me(caller);
            Store.U target = store.user(c.arg());
            store.follow(me, target, post);
            return views.user(target, me, false, false);
        }
        if (c.on("GET users/*/followers")) return views.users(store.follows(store.user(c.arg()), true), caller);
        if (c.on("GET users/*/following")) return views.users(store.follows(store.user(c.arg()), false), caller);
        if (c.on("GET users/*/casts")) return views.casts(store.casts(store.user(c.arg()).id, null), caller);
        if (c.on("GET apps/*/users")) return views.users(store.appUsers(c.arg()), caller);

        // Casts
        if (c.on("POST casts/info")) {
            store.castInfo(me(caller), c.form("package_name"), c.form("label"));
            return null;
        }
        if (c.on("GET casts/*")) return views.cast(store.viewed(c.arg()), caller);
        if (c.on("DELETE casts/*")) return views.cast(store.delete(me(caller), c.arg()), caller);
        if (c.on("PUT casts/*")) {
            store.retitle(me(caller), c.arg(), c.form("title"));
            return null;
        }
        if (c.on("POST casts/*/like") || c.on("DELETE casts/*/like")) {
            return views.cast(store.rate(me(caller), c.arg(), true, post), caller);
        }
        if (c.on("POST casts/*/hate") || c.on("DELETE casts/*/hate")) {
            return views.cast(store.rate(me(caller), c.arg(), false, post), caller);
        }
        if (c.on("GET apps/*/casts")) {
            store.app(c.arg());
            return views.casts(store.casts(null, c.arg()), caller);
        }

        // Apps
        if (c.on("GET apps")) return views.apps(store.apps());
        if (c.on("GET apps/*")) return views.app(store.app(c.arg()));
        if (c.on("GET apps/*/influx")) return views.apps(store.influx(c.arg()));

        // Search
        if (c.on("GET search/players")) return views.users(store.searchUsers(c.query("q")), caller);
        if (c.on("GET search/videos")) return views.casts(store.searchCasts(c.query("q")), caller);
        if (c.on("GET search/apps")) return views.apps(store.searchApps(c.query("q")));

        // Servers: this server is the one live ingest, in region "auto" (the app's default)
        if (c.on("GET servers")) return Collections.singletonList(server());
        if (c.on("GET servers/*")) {
            if (!server().region.equals(c.arg())) throw new Store.Fail(404, "unknown region");
            return server();
        }

        // Virtual casts
        if (c.on("POST virtual_casts")) {
            Store.U me = me(caller);
            Models.Device device = null;
            String h = c.header("X-Device");
            if (h != null) {
                String[] p = h.split(";", 3);
                device = new Models.Device();
                device.platform = p[0];
                device.model = p.length > 1 ? p[1] : null;
                device.platform_release = p.length > 2 ? p[2] : null;
            }
            c.status = 201;
            return store.addVirtualCast(me, c.json(Models.VirtualCast.class), device);
        }

        throw new Store.Fail(404, "no such endpoint: " + c.method + " " + c.ex.getRequestURI().getPath());
    }

    private static Store.U me(Store.U caller) {
        if (caller == null) throw new Store.Fail(401, "a valid Authorization: Token header is needed");
        return caller;
    }

    private Models.User secrets(Store.U u) {
        return views.user(u, u, true, false);
    }

    private Models.Server server() {
        Models.Server s = new Models.Server();
        s.address = store.base + "/live/";
        s.label = "This machine";
        s.region = "auto";
        return s;
    }
}
