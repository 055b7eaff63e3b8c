/*
 * Runs a minimal HTTP/1.1 file server over one folder. start opens the listening socket and an
 * accept thread, which hands each connection to a thread of its own. serve reads only the request
 * line, maps the path into the folder and streams the file back, with one response per connection.
 * stop closes the listening socket, which ends the accept loop; install writes the page template
 * into the folder beforehand, and the socket field is the only state shared between threads.
 */
package io.vec.ngl;

import android.content.Context;

import io.vec.util.IOUtils;
import io.vec.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Serves the files of one folder (the browser mirror: its page and the HLS playlist and segments
 * the recorder writes there) over HTTP GET on a port. "/" is the page, "__.html".
 */
public class HTTPD {
    private final File root;
    private final int port;
    /**
     * Set by start and cleared by stop, both synchronized; null while the server is not running.
     */
    private ServerSocket serverSocket;

    public HTTPD(String root, int port) {
        this.root = new File(root);
        this.port = port;
    }

    /**
     * The browser mirror page. The recording service replaces {{SERVER}} with this device's
     * address and port when it writes the page served as "/".
     */
    private static final String TEMPLATE = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>Screen mirror</title></head>\n" +
            "<body style=\"margin:0;background:#000\">\n" +
            "<video src=\"http://{{SERVER}}/hls/index.m3u8\" autoplay controls " +
            "style=\"width:100%;height:100vh\"></video>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * Puts the page template (template.html) into the folder the server serves.
     */
    public static void install(Context context, String dir) {
        File folder = new File(dir);
        // The result of mkdirs is ignored, so a folder that can't be made shows up as the
        // IOException below.
        folder.mkdirs();
        OutputStream out = null;

        try {
            out = new FileOutputStream(new File(folder, "template.html"));
            // Written as UTF-8, the charset contentType declares for .html files.
            out.write(TEMPLATE.getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.log("HTTPD", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public synchronized void start() {
        try {
            // If the port can't be bound, the error is logged, no thread starts and serverSocket
            // keeps its old value.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            LogUtil.log("HTTPD", e);
            return;
        }

        // The accept thread keeps its own reference, so stop can null the field while the loop
        // still waits on the socket it closed.
        final ServerSocket server = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when stop closes the socket.
                while (true) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        // accept throws once stop closes the socket, which ends this thread; any
                        // other accept failure ends it too.
                        return;
                    }
                    // A player fetches the playlist and segments side by side.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    }, "HTTPD-" + port).start();
                }
            }
        }, "HTTPD:" + port).start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            close(serverSocket);
            serverSocket = null;
        }
    }

    // Sockets are Closeable only from API 19.
    private static void close(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        InputStream in = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            // Only the request line is used, e.g. "GET /hls/index.m3u8?x=1 HTTP/1.1"; the loop
            // below drains the reader up to the blank line that ends the headers.
            String request = reader.readLine();
            // the headers are not used
            String line = request;
            while (line != null && !line.isEmpty()) {
                line = reader.readLine();
            }

            // A missing request line gives no parts and an empty path, which leads to the 404
            // branch.
            String[] parts = request == null ? new String[0] : request.split(" ");
            // The query is cut off before decoding, so "/hls/seg%201.ts?t=5" becomes "/hls/seg
            // 1.ts".
            String path = parts.length > 1 ? URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8") : "";
            if (path.equals("/")) {
                path = "/__.html";
            }
            // A path beginning with "/" is still joined under root, so "/a.ts" names root/a.ts.
            File file = new File(root, path);

            // Only GET of files inside the folder.
            if (parts.length > 1 && parts[0].equals("GET") && file.isFile()
                    && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                // The length comes from the file on disk, and Connection: close tells the client
                // that this connection carries only this one response.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType(file.getName())
                        + "\r\nContent-Length: " + file.length()
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                // Copies in 8 KB pieces until the end of the file, so a large segment is never
                // held in memory whole.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            }
            out.flush();
        } catch (IOException e) {
            LogUtil.log("HTTPD", e);
        } finally {
            // The file stream and the socket are closed on every path; closing the socket also
            // closes its reader and output stream.
            IOUtils.closeQuietly(in);
            close(socket);
        }
    }

    /**
     * Chooses by extension only: .html, .m3u8 and .ts get the types an HLS player expects, and
     * anything else is sent as octet-stream.
     */
    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        }
        return "application/octet-stream";
    }
}
