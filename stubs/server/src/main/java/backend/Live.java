// Stand-in for the app's backend, written from the app's calls: takes the live stream a broadcast
// sends (POST {server address}{stream name}, "Authorization: Token ...", body = MPEG-TS bytes,
// plain or chunked), keeps the sender's cast live while it flows, cuts it into ~1 s segments in a
// temp dir, and serves them as HLS: GET /hls/{castToken}.m3u8 and /hls/{castToken}/{n}.ts.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Live {
    private static final int TS_PACKET = 188;

    /** What a stream has stored so far: the segment durations, and whether the upload ended. */
    private static final class Stream {
        final List<Double> durations = new ArrayList<>();
        boolean ended;
    }

    private final Store store;
    private final Path dir;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    Live(Store store) throws IOException {
        this.store = store;
        this.dir = Files.createTempDirectory("backend-hls");
    }

    /**
     * The stream name is what the app appended to the server address: a title, or a query-like
     * "&key=value..." string (device and stream settings) whose "title" is the cast's title and
     * whose platform/model/platform_release, when present, its device.
     */
    void ingest(HttpExchange ex) {
        if (!"POST".equals(ex.getRequestMethod())) {
            Main.sendError(ex, 404, "live streams are POSTed");
            return;
        }
        Store.U me = store.caller(ex.getRequestHeaders().getFirst("Authorization"));
        if (me == null) {
            Main.sendError(ex, 401, "a valid Authorization: Token header is needed");
            return;
        }
        String name = ex.getRequestURI().getRawPath().substring("/live/".length());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) name += "&" + query;
        String title = Main.decode(name);
        Models.Device device = null;
        if (name.contains("=")) {
            Map<String, String> p = Main.params(name.replace('?', '&'));
            title = p.containsKey("title") ? p.get("title") : "";
            if (p.containsKey("platform") || p.containsKey("model")) {
                device = new Models.Device();
                device.platform = p.get("platform");
                device.model = p.get("model");
                device.platform_release = p.get("platform_release");
            }
        }

        byte[] buf = new byte[64 * 1024];
        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        Store.C cast = null;
        Stream stream = new Stream();
        try (InputStream in = ex.getRequestBody()) {
            int n = in.read(buf);
            if (n < 0) {
                Main.sendError(ex, 400, "empty stream");
                return;
            }
            cast = store.startCast(me, title, device, store.base + "/live/");
            streams.put(cast.token, stream);
            Files.createDirectories(dir.resolve(cast.token));
            long start = System.nanoTime();
            for (; n >= 0; n = in.read(buf)) {
                seg.write(buf, 0, n);
                double seconds = (System.nanoTime() - start) / 1e9;
                int whole = seg.size() - seg.size() % TS_PACKET;
                if (seconds >= 1.0 && whole > 0) {
                    byte[] bytes = seg.toByteArray();
                    seg.reset();
                    seg.write(bytes, whole, bytes.length - whole);
                    store(cast, stream, bytes, whole, seconds);
                    start = System.nanoTime();
                }
            }
            if (seg.size() > 0) store(cast, stream, seg.toByteArray(), seg.size(), (System.nanoTime() - start) / 1e9);
        } catch (IOException e) {
            // A broken upload ends the cast like a finished one.
        }
        if (cast != null) {
            synchronized (stream) {
                stream.ended = true;
            }
            store.endCast(cast);
        }
        Main.send(ex, 204, null, null);
    }

    private void store(Store.C cast, Stream stream, byte[] bytes, int length, double seconds) throws IOException {
        int index;
        synchronized (stream) {
            index = stream.durations.size();
        }
        // Listed in the playlist only once written.
        Files.write(dir.resolve(cast.token).resolve(index + ".ts"), Arrays.copyOf(bytes, length));
        synchronized (stream) {
            stream.durations.add(seconds);
        }
        store.segment(cast, seconds, store.base + "/hls/" + cast.token + ".m3u8");
    }

    void serve(HttpExchange ex) {
        String path = ex.getRequestURI().getPath().substring("/hls/".length());
        try {
            if (path.endsWith(".m3u8")) {
                String token = path.substring(0, path.length() - ".m3u8".length());
                Stream s = streams.get(token);
                if (s == null) throw new Store.Fail(404, "unknown cast");
                store.cast(token);
                Main.send(ex, 200, "application/vnd.apple.mpegurl", playlist(token, s).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("[0-9a-f]+/[0-9]+\\.ts")) {
                store.cast(path.substring(0, path.indexOf('/')));
                Main.send(ex, 200, "video/mp2t", Files.readAllBytes(dir.resolve(path)));
            } else {
                throw new Store.Fail(404, "unknown HLS path");
            }
        } catch (Store.Fail f) {
            Main.sendError(ex, f.code, f.getMessage());
        } catch (NoSuchFileException e) {
            Main.sendError(ex, 404, "no such segment");
        } catch (IOException e) {
            Main.sendError(ex, 500, String.valueOf(e));
        }
    }

    private String playlist(String token, Stream s) {
        synchronized (s) {
            double longest = 1;
            for (double d : s.durations) longest = Math.max(longest, d);
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            m.append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(longest)).append('\n');
            m.append("#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < s.durations.size(); i++) {
                m.append(String.format(Locale.US, "#EXTINF:%.3f,\n", s.durations.get(i)));
                m.append(store.base).append("/hls/").append(token).append('/').append(i).append(".ts\n");
            }
            if (s.ended) m.append("#EXT-X-ENDLIST\n");
            return m.toString();
        }
    }
}
