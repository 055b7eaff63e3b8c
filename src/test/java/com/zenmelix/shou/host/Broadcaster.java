/*
 * Acts as a second phone that casts into the backend over plain HttpURLConnection, without the
 * app's API classes. The constructor first POSTs the game to /casts/info, then opens a chunked
 * POST to the live ingest and starts a thread that writes packets until close. close stops that
 * thread, waits for it and only then closes the stream and checks the 204. channel polls UserAPI
 * until the backend shows the cast live with a playlist.
 */
package com.zenmelix.shou.host;

import android.content.Context;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import tv.two33.android.R;

/**
 * Another phone broadcasting into the backend, as the app's live output does: it names the game
 * it is in (POST /casts/info), then streams MPEG-TS packets to the live ingest while it is open.
 * Closing it ends the cast, which the backend then keeps as a recorded cast.
 */
public final class Broadcaster implements Closeable {
    private final Context context;
    private final User user;
    private final HttpURLConnection connection;
    private final OutputStream out;
    /**
     * Written by close on the caller's thread and read by the sender thread, so it must be
     * volatile for the loop to see the change.
     */
    private volatile boolean open = true;
    private final Thread sender;

    public Broadcaster(Context context, User user, String packageName, String title) throws IOException {
        this.context = context;
        this.user = user;
        String api = context.getString(R.string.api_base_url);
        HttpURLConnection info = (HttpURLConnection) new URL(api + "/casts/info").openConnection();
        info.setRequestMethod("POST");
        info.setRequestProperty("Authorization", "Token " + user.token);
        info.setDoOutput(true);
        // The label sent is the package name itself; the title argument is not sent here but goes
        // into the live URL.
        info.getOutputStream().write(("package_name=" + packageName + "&label=" + packageName).getBytes("UTF-8"));
        if (info.getResponseCode() != 204) {
            throw new IOException("casts/info answered " + info.getResponseCode());
        }
        String live = api.substring(0, api.lastIndexOf("/api")) + "/live/";
        connection = (HttpURLConnection) new URL(live + URLEncoder.encode(title, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Token " + user.token);
        connection.setDoOutput(true);
        // A chunk size of 188, one MPEG-TS packet, so each write is sent as soon as it is flushed.
        connection.setChunkedStreamingMode(188);
        out = connection.getOutputStream();
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                // One 188-byte packet starting with the 0x47 sync byte and otherwise zero is sent
                // every 50 ms, about 20 packets or 3760 bytes a second.
                byte[] packet = new byte[188];
                packet[0] = 0x47;
                try {
                    while (open) {
                        out.write(packet);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException ignored) {
                    // Closed.
                }
            }
        }, "Broadcaster");
        sender.start();
    }

    /** Records a cast of about the given length and returns when the backend has kept it. */
    public static void record(Context context, User user, String packageName, String title, long millis)
            throws IOException, InterruptedException {
        // The cast lasts about millis plus up to one 50 ms packet interval, since close waits for
        // the sender to finish its sleep.
        Broadcaster broadcaster = new Broadcaster(context, user, packageName, title);
        Thread.sleep(millis);
        broadcaster.close();
    }

    /** The user as the backend shows it once the live cast has a playlist, as lists hand it on. */
    public User channel() throws InterruptedException {
        AtomicReference<User> channel = new AtomicReference<>();
        // Waits up to 10 s for a cast at stage 1 with a video_url; on timeout channel.get() is
        // still null, so null is returned.
        Clock.waitFor(() -> {
            User shown = new UserAPI(context).show(user.id).toBlocking().first();
            if (shown.cast != null && shown.cast.stage == 1 && shown.cast.video_url != null) {
                channel.set(shown);
            }
            return channel.get() != null;
        }, 10000);
        return channel.get();
    }

    @Override
    public void close() throws IOException {
        // The order matters: stop the flag, join so that no write can follow, close the stream to
        // end the chunked body, and only then read the response code.
        open = false;
        try {
            sender.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.close();
        if (connection.getResponseCode() != 204) {
            throw new IOException("live ingest answered " + connection.getResponseCode());
        }
    }
}
