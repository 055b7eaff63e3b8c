/*
 * Stand-in for ExoPlayer r1's HttpDataSource, written from the app's calls: the errors an HTTP
 * load reports.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource {

    /**
     * A load failed; the cause says why (a SocketTimeoutException for a timeout).
     */
    class HttpDataSourceException extends IOException {

        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /**
     * The server answered with a status outside 2xx.
     */
    class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
