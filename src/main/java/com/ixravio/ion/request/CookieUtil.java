/*
 * Copies cookies in either direction between a java.net CookieManager built on a
 * PersistentCookieStore and the WebView cookie manager. copyCookiesToWebview clears the WebView
 * cookies, then writes each stored cookie as name=value under its URI plus path.
 * copyWebviewCookies reads the WebView cookie string for one URL, splits it into name=value pairs
 * and adds each to the store under that URL. Each call builds its own CookieManager over a new
 * PersistentCookieStore for the given context.
 */
package com.ixravio.ion.request;

import android.content.Context;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.NullCheckUtils;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Utility class for copying cookies to and from the persistent cookie store and
 * a WebView.
 *
 */
public final class CookieUtil {
    private static final String TAG = "CookieUtil";

    public static void copyCookiesToWebview(Context context) {
        Logger.d2(TAG, "copyCookiesToWebview");
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context),
                CookiePolicy.ACCEPT_ALL);
        CookieStore cookieStore = cookieManager.getCookieStore();
        android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();
        webCookieManager.removeAllCookies(null);
        List<URI> uris = cookieStore.getURIs();
        for (URI uri : uris) {
            String url = uri.toASCIIString();
            List<HttpCookie> cookieList = cookieStore.get(uri);
            for (HttpCookie cookie : cookieList) {
                if (cookie.getPath() != null) {
                    url = uri.toASCIIString() + cookie.getPath();
                } else {
                    url = uri.toASCIIString();
                }
                // Only name and value are passed, so attributes such as domain or expiry are not
                // carried over.
                String cookieString = cookie.getName() + '=' + cookie.getValue();
                webCookieManager.setCookie(url, cookieString);
            }
        }
    }

    public static void copyWebviewCookies(Context context, String urlString) {
        Logger.d2(TAG, "copyWebViewCookies");
        android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context),
                CookiePolicy.ACCEPT_ALL);
        CookieStore cookieStore = cookieManager.getCookieStore();
        String cookies = webCookieManager.getCookie(urlString);
        if (NullCheckUtils.isNullOrEmpty(cookies)) return;
        String[] cookieArray = cookies.split(";");
        for (String cookieString : cookieArray) {
            // The limit of 2 keeps any '=' inside the value, e.g. "a=b=c" gives name "a" and value
            // "b=c"; pieces without '=' are skipped below.
            String[] cookieTokens = cookieString.trim().split("=", 2);
            if (cookieTokens.length < 2) continue;
            HttpCookie cookie = new HttpCookie(cookieTokens[0], cookieTokens[1]);
            try {
                // The session cookie gets path "/" and the URL's host as its domain.
                if ("_ion_server_session".equals(cookieTokens[0])) {
                    cookie.setPath("/");
                    URI uri = new URI(urlString);
                    cookie.setDomain(uri.getHost());
                }
                cookie.setVersion(0);

                cookieStore.add(new URI(urlString), cookie);
            } catch (URISyntaxException e) {
                Logger.log(Log.ERROR, "CookieUtil", "URL failed to parse", e);
            }
        }
    }
}
