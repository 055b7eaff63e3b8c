/*
 * Shared base of the API wrappers: each subclass constructor calls getRestAdapter once and creates
 * its Retrofit interface proxy from it. Every request then passes an interceptor that adds the
 * headers from getHeaders, and each failure passes through convertError, which turns network,
 * timeout, 404 and 5xx failures into the nested exception types. handlerError is the matching
 * consumer: UI code hands it any Throwable from a request, and it shows a toast for those four
 * types or tells the caller to report the error itself.
 */
package com.zenmelix.shou.api;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import io.vec.util.ToastUtils;
import io.vec.util.kv.Session;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

import tv.two33.android.R;

/**
 * Base of the API wrappers: builds the RestAdapter for the backend at R.string.api_base_url and
 * signs requests with the token of the signed-in account.
 */
public class BaseAPI {

    /**
     * Used for the endpoint string, the Session that holds the token and nothing else here.
     */
    protected Context mContext;

    public BaseAPI(Context context) {
        mContext = context;
    }

    /**
     * The token is read from Session on every request, so a sign-in or sign-out after this adapter
     * was built applies to its next request.
     */
    public RestAdapter getRestAdapter() {
        // A new adapter is built on every call, so subclasses call this once in their constructor
        // and keep the proxy.
        return new RestAdapter.Builder()
                .setEndpoint(mContext.getString(R.string.api_base_url))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs for every request; an empty map, as when signed out, adds no
                        // header.
                        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                            request.addHeader(header.getKey(), header.getValue());
                        }
                    }
                })
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError error) {
                        // Whatever is returned becomes the failure itself: the error an Observable
                        // ends with.
                        return convertError(error);
                    }
                })
                .build();
    }

    /**
     * "Authorization: Token <token>" while a token is stored, otherwise no header at all.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Read anew on each call; a missing or empty stored value counts as signed out.
        String token = new Session(mContext).getString("user_token", null);

        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Token " + token);
        }

        return headers;
    }

    /**
     * Network failures, timeouts, 404 and 5xx get their own exception; any other error is kept.
     */
    private static Throwable convertError(RetrofitError error) {
        // NETWORK is an IO failure before any response; a socket timeout is told apart by its
        // cause, so a read timeout gives ConnectionTimeoutException and a refused connection gives
        // NoConnectionException.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            if (error.getCause() instanceof SocketTimeoutException) {
                return new ConnectionTimeoutException(error);
            }
            return new NoConnectionException(error);
        }

        // The null check keeps an HTTP error without a response from throwing here.
        if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse() != null) {
            int status = error.getResponse().getStatus();
            if (status == 404) {
                return new NotFoundException(error);
            }
            // Example: 503 gives ServerErrorException, while 401 or 422 fall through and come back
            // unchanged.
            if (status >= 500) {
                return new ServerErrorException(error);
            }
        }

        // Conversion and unexpected errors, and 4xx other than 404, stay the original
        // RetrofitError, so callers can still read its response.
        return error;
    }

    /**
     * Shows a toast for the errors convertError makes and returns true; returns false for any
     * other error (null included) so the caller can report it itself. A Callback's failure gets
     * such an error as the cause of a RetrofitError. The context may be null (a detached
     * fragment's activity): then nothing is shown.
     */
    public static boolean handlerError(Throwable error, Context context) {
        // Unwraps one level, so a Callback's failure matches the same types as an Observable's
        // error; a RetrofitError with no cause stays as it is and ends in the false branch.
        if (error instanceof RetrofitError && error.getCause() != null) {
            error = error.getCause();
        }

        // Set in every branch that goes on to the toast; the else branch returns first.
        int message;
        int duration = Toast.LENGTH_SHORT;

        if (error instanceof NoConnectionException) {
            message = R.string.toast_api_error_no_connection;

        } else if (error instanceof ConnectionTimeoutException) {
            message = R.string.toast_api_error_connection_timeout;

        } else if (error instanceof NotFoundException) {
            // Shown as a request to update the app, as SignUpFragment does.
            message = R.string.activity_screen_toast_update_required;
            // Only this case uses the long duration.
            duration = Toast.LENGTH_LONG;

        } else if (error instanceof ServerErrorException) {
            message = R.string.toast_api_error_server_5xx;

        } else {
            return false;
        }

        if (context != null) {
            ToastUtils.showToast(context, 0, context.getString(message), duration);
        }

        return true;
    }

    /**
     * The request could not reach the server.
     */
    public static class NoConnectionException extends RuntimeException {
        /**
         * Holds the RetrofitError as cause, so its URL and kind stay reachable.
         */
        public NoConnectionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The server did not answer in time.
     */
    public static class ConnectionTimeoutException extends RuntimeException {
        public ConnectionTimeoutException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The server answered 404.
     */
    public static class NotFoundException extends RuntimeException {
        public NotFoundException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The server answered with a 5xx status.
     */
    public static class ServerErrorException extends RuntimeException {
        public ServerErrorException(Throwable cause) {
            super(cause);
        }
    }
}
