package com.ixravio.ion.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * The main class to initialize the Volley HTTP library.
 *
 */
public final class CernVolley {
    /* Single CookieManager instance */
    public static CookieManager cookieManager;

    /**
     * Clear the session cookie from the persistent cookie store.
     *
     * @param context the context of the calling application
     */
    public static synchronized void clearSessionCookie(Context context) {
        // Creates and installs the same manager initCookies would, so clearing works even before
        // initialisation.
        if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context),
                    CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }

        CookieStore cookieStore = cookieManager.getCookieStore();
        List<URI> uris = cookieStore.getURIs();
        // iterate over the set of cookies and remove any with the comon session name
        for (URI uri : uris) {
            List<HttpCookie> cookieList = cookieStore.get(uri);
            for (HttpCookie cookie : cookieList) {
                if (cookie.getName().startsWith("_ion_server_session")) {
                    cookieStore.remove(uri, cookie);
                }
            }
        }
        // A second pass over every cookie from getCookies(), removing matches with a null URI.
        List<HttpCookie> httpCookieList = cookieStore.getCookies();
        for (HttpCookie cookie : httpCookieList) {
            if (cookie.getName().startsWith("_ion_server_session")) {
                cookieStore.remove(null, cookie);
            }
        }
    }

    /**
     * Initialize the cookie store.
     *
     * @param context the context of the calling application
     */
    public static synchronized void initCookies(Context context) {
        initCookies(context, null);
    }

    /**
     * Initialize the cookie store.
     *
     * @param context       the context of the calling application
     * @param cookieManager the cookie manager to use
     */
    public static synchronized void initCookies(Context context,
                                                CookieManager cookieManager) {
        // A given manager always replaces the current one. With null, an existing manager is kept,
        // so repeated calls don't reset the cookie store.
        if (cookieManager != null) {
            CernVolley.cookieManager = cookieManager;
            CookieHandler.setDefault(cookieManager);
        } else if (CernVolley.cookieManager == null) {
            CernVolley.cookieManager = new CookieManager(new PersistentCookieStore(context),
                    CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(CernVolley.cookieManager);
        }
    }

    public static void logVolleyError(String msg, VolleyError error) {
        if (error == null) {
            Logger.w("CernVolley", msg + ". null VolleyError");
        } else if (error.networkResponse == null) {
            Logger.log(Log.WARN, "CernVolley", msg, error);
        } else {
            String body = "";
            String statusLineReason = "";
            if (error.networkResponse.headers != null) {
                // If the header is absent, get returns null and the message shows "null" as the
                // status line.
                statusLineReason = error.networkResponse.headers.get("StatusLineReason");
            }
            if (error.networkResponse.data != null && error.networkResponse.headers != null) {
                try {
                    // The charset comes from Content-Type. An unsupported one falls back to the
                    // platform default.
                    body = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                } catch (UnsupportedEncodingException e) {
                    body = new String(error.networkResponse.data, Charset.defaultCharset());
                }
            } else if (error.networkResponse.data != null) {
                body = new String(error.networkResponse.data, Charset.defaultCharset());
            }

            String message = String.format("%s statusCode: %s%n statusLine: %s%n body: %s%n",
                    msg, error.networkResponse.statusCode, statusLineReason, body);

            Logger.log(Log.WARN, "CernVolley", message, error);
        }
    }

    /**
     * Creates a default instance of the worker pool and starts its dispatchers.
     *
     * @param context A {@link Context} used to initialize the cookie store.
     * @param socketFactory custom socket factory.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, SSLSocketFactory socketFactory,
                                               ResponseDelivery delivery) {
        DelaySimulatingStack stack = new DelaySimulatingStack(socketFactory);

        // Installs the default CookieHandler before the network is built, so the first request
        // already carries stored cookies.
        initCookies(context);

        BasicNetwork network = new BasicNetwork(stack);
        // Four network dispatcher threads share an in-memory cache.
        RequestQueue queue = new RequestQueue(new MemoryCache(), network, 4, delivery);

        queue.start();

        return queue;
    }
}
