package com.ixravio.ion.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Our custom ION request class
 *
 * @param <T> response from the request
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {
    /**
     * Base for every request type. Subclasses only supply parseResponseBody; headers, retry
     * policy, caching and listener routing are set here.
     */
    private static final String TAG = "CernRequest";
    public final byte[] body;
    public final HashMap<String, String> headers;
    public CernResponseListener<CernResponse<T>> cernResponseListener = null;
    public Response.ErrorListener errorListener;
    public Response.Listener<CernResponse<T>> responseListener;

    public Priority priority = Priority.NORMAL;
    public boolean background;
    public Long networkStartTimeMillis;
    public final String[] serverErrorMessage = {"", ""};


    /**
     * Class for capturing the request and its response for the purposes of returning the data to its listener
     * and allowing any further processing within the request.
     *
     * This constructor will allow the ability to provide standard volley listener implementations
     *
     * @param method The HTTP method.
     * @param url The HTTP URL.
     * @param responseListener Listener which will receive the response, which may be null.
     * @param errorListener Listener which will receive the VolleyError, which may be null.
     * @param body Data to submit on the request, which may be null.
     * @param context the application contect
     */
    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener,
                       Response.ErrorListener errorListener, byte[] body, Context context,
                       Integer timeOutMS, Integer maxRetries, Float backOffMultiplier) {
        super(method, url, errorListener);
        this.errorListener = errorListener;
        this.responseListener = responseListener;
        this.body = body;
        headers = commonHeaders(context);
        // With no overrides, each attempt waits 10000 ms, with up to 3 retries and no backoff.
        // Volley grows the timeout by timeout * multiplier per retry, so 0.0 keeps every attempt
        // at 10000 ms, while 1.0 would give 10000, 20000, 40000.
        int timeout = timeOutMS != null ? timeOutMS : 10000;
        int retries = maxRetries != null ? maxRetries : 3;
        float boMul = backOffMultiplier != null ? backOffMultiplier : 0.0F;

        setRetryPolicy(new CernDefaultRetryPolicy(timeout, retries, boMul));

        // only GET requests keep the default caching behaviour
        if (method != Method.GET) {
            // Volley caches every request by default, so anything other than GET opts out here.
            setShouldCache(false);
        }
    }

    /**
     * Creates a request whose results are forwarded to the given {@link CernResponseListener}.
     *
     * @param method The HTTP method.
     * @param url The HTTP URL.
     * @param cernResponseListener Listener which will receive the request events.
     * @param body Data to submit on the request, which may be null.
     * @param context the application context
     */
    public CernRequest(int method, String url, CernResponseListener<CernResponse<T>> cernResponseListener,
                       byte[] body, Context context, Integer timeOutMS, Integer maxRetries,
                       Float backOffMultiplier) {
        this(method, url, null, null, body, context, timeOutMS, maxRetries, backOffMultiplier);
        // forward the volley callbacks to the CernResponseListener
        errorListener = error -> {
            if (this.cernResponseListener != null) {
                this.cernResponseListener.onErrorResponse(error);
                // onRequestFinished always comes after the outcome callback, and neither fires
                // while cernResponseListener is null.
                this.cernResponseListener.onRequestFinished();
            }
        };
        responseListener = response -> {
            if (this.cernResponseListener != null) {
                // A 204 goes to onNoContent instead of onResponse.
                if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    this.cernResponseListener.onNoContent(response);
                } else {
                    this.cernResponseListener.onResponse(response);
                }
                this.cernResponseListener.onRequestFinished();
            }
        };
        // Set after the lambdas on purpose. They read the field when they run, not when they are
        // created, so a later reassignment is also honoured.
        this.cernResponseListener = cernResponseListener;
    }

    /**
     * Gets the common headers for the application.
     * @return  headers
     */
    public static HashMap<String, String> commonHeaders(Context context) {

        // A new map on every call, so each request gets its own correlation ID and can add headers
        // without touching another request's.
        HashMap<String, String> headers = new HashMap<>();

        // accept any content type
        headers.put("Accept", "*/*");

        //Add Accept-Language header
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // For en_US this yields "en-US, en;q=0.8, *;q=0.7".
        headers.put("Accept-Language", language + "-" + country + ", " + language + ";q=0.8, *;q=0.7");

        // Get the value of the SDK Version
        headers.put("Ixravio-Device-OS",
                String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));

        // Get the value of the model
        headers.put("Ixravio-Device-Model", Build.MODEL);

        // Get the correlation ID
        headers.put("Ixravio-Correlation-ID", UUID.randomUUID().toString());

        //Get the time zone
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        headers.put("Ixravio-Time-Zone", tz.getID());

        // Without a context, the app headers and User-Agent are left out entirely.
        if (context != null) {
            // set the app version
            headers.put("Ixravio-App-Version", AppUtils.getVersionName(context));
            headers.put("Ixravio-App-Build", AppUtils.getBuildDate(context));

            // get the package info
            AppUtils.refreshPackageInfo(context);
            PackageInfo info = AppUtils.packageInfo;

            // If no package info is available, User-Agent becomes "<package>/-1".
            int buildNumber = info != null ? info.versionCode : -1;
            headers.put("User-Agent", context.getPackageName() + "/" + buildNumber);

            // and the app ID information
            headers.put("Ixravio-App-ID", context.getPackageName());
            headers.put("Ixravio-App-Name", AppUtils.getAppLabel(context));
        }
        return headers;
    }


    /**
     * Abstract method for derived classes to handle the response parsing for the request
     * @param response the networkResposne for parsing
     * @return the Object T response to the request
     * @throws VolleyError thrown if parsing has failed or failure from the server.
     */
    public abstract T parseResponseBody(NetworkResponse response) throws VolleyError;

    /**
     * Add a header to the returned request headers
     *
     * @param key header key
     * @param value header value
     */
    public void addHeader(String key, String value) {
        // This writes into the same map that getHeaders returns, so it only affects the request if
        // called before dispatch. It also replaces a common header with the same key.
        headers.put(key, value);
    }


    @Override
    public void deliverResponse(CernResponse<T> response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }


    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        // keep track of the request times
        if ("network-queue-take".equals(tag)) {
            // Volley adds this marker when a network dispatcher takes the request. elapsedRealtime
            // is monotonic, so wall-clock changes don't skew the timing.
            networkStartTimeMillis = SystemClock.elapsedRealtime();
            Logger.d2(TAG, "Network start time " + networkStartTimeMillis);
        } else if ("network-http-complete".equals(tag)) {
            Long endTime = SystemClock.elapsedRealtime();
            Logger.d2(TAG, "Network end time " + endTime);
        }
    }

    @Override
    public void cancel()
    {
        super.cancel();
    }


    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, not a copy.
        return headers;
    }


    @Override
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Takes the custom retry policy defined in this class into account along with
     * the base class DefaultRetryPolicy.
     */
    public static class CernDefaultRetryPolicy extends DefaultRetryPolicy {
        /**
         * Constructs a new retry policy using the specified timeouts.
         *
         * @param timeOutMS Timeout per request in ms
         * @param maxRetries number of retry attempts.
         * @param backOffMultiplier multiplier used to attenuate subsequent retry policies.
         */
        public CernDefaultRetryPolicy(int timeOutMS, int maxRetries, float backOffMultiplier) {
            super(timeOutMS, maxRetries, backOffMultiplier);
        }

        /**
         * Does not retry if a response with a status code has been received from the server,
         * otherwise continues with the base class retry.
         *
         * @param error The error thrown.
         * @throws VolleyError
         */
        @Override
        public void retry(VolleyError error) throws VolleyError {
            // Any response carrying a status code, 5xx included, fails at once. Only errors
            // without a server response, such as timeouts, fall through to the counted retries of
            // the base policy.
            if ((error != null)
                    && (error.networkResponse != null)
                    && (error.networkResponse.statusCode > 0)) {
                // Do not retry on status code.
                throw error;
            }

            super.retry(error);
        }
    }

    @Override
    public Response<CernResponse<T>> parseNetworkResponse(NetworkResponse response) {

        // Parse the response data into the return object
        CernResponse<T> cernResponse = new CernResponse<>();
        cernResponse.response = response;
        cernResponse.statusCode = response.statusCode;
        // remove the server Cache-Control header for cached GET requests
        if (response.headers != null && shouldCache() && getMethod() == Method.GET) {
            // This is the same map read below. For cacheable GETs the Cache-Control branch is
            // therefore never taken, so no-cache/no-store and max-age are ignored and expiry comes
            // from Date/Expires or stays 0.
            response.headers.remove("Cache-Control");
        }

        // parse the response body
        try {
            cernResponse.data = parseResponseBody(response);
        } catch (VolleyError inner) {
            return Response.error(inner);
        }

        // build the cache entry from the response headers
        long now = System.currentTimeMillis();
        Cache.Entry entry = null;
        if (response.headers != null) {
            Map<String, String> headers = response.headers;
            long serverDate = 0;
            long lastModified = 0;
            long serverExpires = 0;
            long softExpire = 0;
            long finalExpire = 0;
            long maxAge = 0;
            long staleWhileRevalidate = 0;
            boolean hasCacheControl = false;
            boolean mustRevalidate = false;

            String serverEtag = null;
            String headerValue;

            headerValue = headers.get("Date");
            if (headerValue != null) {
                serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
            }

            headerValue = headers.get("Cache-Control");
            if (headerValue != null) {
                hasCacheControl = true;
                String[] tokens = headerValue.split(",", 0);
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i].trim();
                    if (token.equals("no-cache") || token.equals("no-store")) {
                        // With a null entry the response is delivered but not cached, and later
                        // tokens are not read.
                        return Response.success(cernResponse, entry);
                    }

                    if (token.startsWith("max-age=")) {
                        try {
                            // 8 is the length of "max-age=". An unparsable value leaves maxAge at
                            // 0.
                            maxAge = Long.parseLong(token.substring(8));
                        } catch (Exception ignored) {
                            // Who cares.
                        }
                    } else if (token.startsWith("stale-while-revalidate=")) {
                        try {
                            // 23 is the length of "stale-while-revalidate=".
                            staleWhileRevalidate = Long.parseLong(token.substring(23));
                        } catch (Exception ignored) {
                            // Let's ignore this.
                        }
                    } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                        mustRevalidate = true;
                    }
                }
            }

            headerValue = headers.get("Expires");
            if (headerValue != null) {
                serverExpires = HttpHeaderParser.parseDateAsEpoch(headerValue);
            }

            headerValue = headers.get("Last-Modified");
            if (headerValue != null) {
                lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
            }

            serverEtag = headers.get("ETag");

            if (hasCacheControl) {
                // Seconds are converted to ms. For example, max-age=60 and
                // stale-while-revalidate=30 give softTtl now+60000 and ttl now+90000. With
                // must-revalidate, both are now+60000.
                softExpire = now + maxAge * 1000;
                finalExpire = mustRevalidate
                        ? softExpire
                        : softExpire + staleWhileRevalidate * 1000;
            } else if (serverDate > 0 && serverExpires >= serverDate) {
                // Default semantic for Expire header in HTTP specification is softExpire.
                softExpire = now + (serverExpires - serverDate);
                finalExpire = softExpire;
            }

            // An entry is built even when both TTLs stay 0. It is then already expired, but its
            // etag and lastModified remain for revalidation. Null headers leave entry null, so
            // nothing is cached.
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.etag = serverEtag;
            entry.softTtl = softExpire;
            entry.ttl = finalExpire;
            entry.lastModified = lastModified;
            entry.responseHeaders = headers;
            entry.allResponseHeaders = response.allHeaders;
        }

        return Response.success(cernResponse, entry);


    }

}
