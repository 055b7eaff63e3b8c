/*
 * Stand-in for ExoPlayer r1's UriDataSource, written from the app's calls. It loads a whole URL
 * (HTTP or any other scheme URLConnection knows) and reports failures as HttpDataSource errors.
 */
package com.google.android.exoplayer.upstream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UriDataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;

    public UriDataSource(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        // bandwidthMeter is ignored, so no transfer is reported to it.
        this.userAgent = userAgent;
    }

    /**
     * Blocks while it loads, so it runs off the main thread.
     */
    public byte[] load(String url) throws HttpDataSource.HttpDataSourceException {
        // The whole body is buffered into one array, whereas ExoPlayer's data sources stream it
        // through open, read and close.
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection instanceof HttpURLConnection) {
                int responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    throw new HttpDataSource.InvalidResponseCodeException(responseCode);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            return out.toByteArray();
        } catch (HttpDataSource.HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
