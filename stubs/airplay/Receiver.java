// Stand-in for an AirPlay receiver (a TV box on the phone's Wi-Fi LAN), written from the app's
// calls: it announces "_airplay._tcp.local." over mDNS (the served jmdns) at its own address,
// answers the mirroring port's GET /stream.xml that AirDevice.validateScreenMirror asks, and takes
// the MPEG-TS stream that the mirror worker POSTs to /stream, counting its bytes and TS packets.
// With --refuse it answers /stream.xml with 403: mirroring is refused.
// Prints "announced", then "stream: BYTES bytes, PACKETS packets" as the stream comes, and
// unregisters (a goodbye) when it is stopped.
// Usage: java -cp jmdns.jar Receiver.java ADDRESS NAME [--refuse]   (jmdns finds no NAME with a dot)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Receiver {
    static final int PORT = 7100;

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        String name = args[1];
        boolean refuse = Arrays.asList(args).contains("--refuse");

        HttpServer server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
        server.createContext("/stream.xml", exchange -> {
            if (refuse) {
                reply(exchange, 403, "");
            } else {
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                        + "<key>height</key><integer>720</integer><key>width</key><integer>1280</integer>"
                        + "<key>refreshRate</key><real>0.016666666666666666</real><key>overscanned</key><false/>"
                        + "</dict></plist>\n");
            }
        });
        server.createContext("/stream", exchange -> {
            if (refuse || !"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 403, "");
                return;
            }
            long bytes = 0, packets = 0, reported = 0;
            byte[] buffer = new byte[188 * 64];
            InputStream in = exchange.getRequestBody();
            for (int n; (n = in.read(buffer)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    // a TS packet starts with 0x47 every 188 bytes
                    if ((bytes + i) % 188 == 0 && buffer[i] == 0x47) {
                        packets++;
                    }
                }
                bytes += n;
                if (bytes - reported >= 188 * 64) {
                    System.out.println("stream: " + bytes + " bytes, " + packets + " packets");
                    reported = bytes;
                }
            }
            System.out.println("stream: " + bytes + " bytes, " + packets + " packets, ended");
            reply(exchange, 200, "");
        });
        server.start();

        JmDNS jmdns = JmDNS.create(address, name);
        Map<String, String> properties = new HashMap<>();
        properties.put("model", "AppleTV3,2");
        properties.put("deviceid", address.getHostAddress());
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, PORT, 0, 0, properties));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
            server.stop(0);
        }));
        System.out.println("announced " + name + " at " + address.getHostAddress() + ":" + PORT);
        System.out.flush();
        Thread.currentThread().join();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
