/*
 * Resolves a url by following its HTTP redirects by hand on a new thread per call, with at most a
 * given number of requests. Every request has the same connect and read timeout. The url reached
 * last goes to every listener, in the order given, in one task posted to the main thread.
 * Listeners therefore run only once the main looper processes that task.
 */
package com.vallania.sdk.base.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Follows a url's HTTP redirects off the main thread and hands the last url reached to the
 * listeners on the main thread.
 */
public final class UrlRedirectResolver {

    /**
     * Posting through the main looper makes every listener call happen on the main thread,
     * whichever thread did the requests.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private UrlRedirectResolver() {}

    /**
     * times of zero or less sends no request and hands the source url back. timeoutMs is narrowed
     * to int for the connection.
     */
    public static void resolve(String url, int times, long timeoutMs, UrlResolveCallback... listeners) {
        new Thread(() -> {
            String finalUrl = followRedirects(url, times, timeoutMs);
            MAIN_HANDLER.post(() -> {
                for (UrlResolveCallback listener : listeners) {
                    listener.onResolved(finalUrl);
                }
            });
        }, "UrlRedirectResolver").start();
    }

    /**
     * @return the last url reached in at most {@code times} requests; the source url when the
     * first request fails
     */
    private static String followRedirects(String url, int times, long timeoutMs) {
        String current = url;
        for (int i = 0; i < times; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are followed by this loop rather than by HttpURLConnection, so every
                // hop counts against times and can be logged on failure.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout((int) timeoutMs);
                connection.setReadTimeout((int) timeoutMs);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Any non-3xx code, or a 3xx without Location, ends the walk at the current url,
                // so the url that answered 200 is the result.
                if (code < 300 || code >= 400 || TextUtils.isEmpty(location)) break;
                current = URI.create(current).resolve(location).toString();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlRedirectResolver stops at " + current + ": " + e);
                break;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return current;
    }
}
