package com.zenmelix.shou.host;

import android.content.Context;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import tv.two33.android.R;

/**
 * Another user's phone broadcasting: streams MPEG-TS packets to the backend's live ingest with that
 * user's token, as the app's live output does, until stopped.
 */
public final class Broadcaster {
    private final Context context;
    private final User user;
    private final HttpURLConnection connection;
    private final Thread thread;
    private volatile boolean running = true;

    public Broadcaster(Context context, User user) throws IOException {
        this.context = context;
        this.user = user;
        String ingest = context.getString(R.string.api_base_url).replaceFirst("/api$", "/live/");
        connection = (HttpURLConnection) new URL(ingest + URLEncoder.encode(user.username, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Authorization", "Token " + user.token);
        final OutputStream out = connection.getOutputStream();
        thread = new Thread(() -> {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            try {
                while (running) {
                    for (int i = 0; i < 16; i++) {
                        out.write(packet);
                    }
                    out.flush();
                    Thread.sleep(50);
                }
                out.close();
                connection.getResponseCode();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
    }

    /** The user as the backend shows it once the live cast has a playlist, as lists hand it on. */
    public User channel() throws InterruptedException {
        AtomicReference<User> channel = new AtomicReference<>();
        Clock.waitFor(() -> {
            User shown = new UserAPI(context).show(user.id).toBlocking().first();
            if (shown.cast != null && shown.cast.stage == 1 && shown.cast.video_url != null) {
                channel.set(shown);
            }
            return channel.get() != null;
        }, 10000);
        return channel.get();
    }

    /** Ends the stream, as the broadcaster stopping does, and waits for the backend's answer. */
    public void stop() throws InterruptedException {
        running = false;
        thread.join(5000);
        connection.disconnect();
    }
}
