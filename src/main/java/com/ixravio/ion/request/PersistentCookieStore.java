package com.ixravio.ion.request;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The app's one cookie store, kept in shared preferences so that the session cookies outlive the
 * process. Every instance works on the same cookies.
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * Shared by all instances and filled once, under the class lock.
     */
    private static CookieStore cookies;
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
        synchronized (PersistentCookieStore.class) {
            // Only the first instance loads from preferences; later ones reuse the loaded store.
            if (cookies == null) {
                cookies = new CookieManager().getCookieStore();
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    // Keys are uri, a newline, then the cookie name, as add writes them. Only name
                    // and value come back, so attributes such as expiry and path are not restored.
                    String[] uriAndName = entry.getKey().split("\n", 2);
                    cookies.add(URI.create(uriAndName[0]), new HttpCookie(uriAndName[1], (String) entry.getValue()));
                }
            }
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        cookies.add(uri, cookie);
        if (cookie.hasExpired()) {
            // the server ended the cookie: it is kept under no URI any more
            remove(null, cookie);
        } else {
            // Stored under uri, a newline and the name, so a later cookie with the same URI and
            // name replaces the stored value.
            preferences.edit().putString(uri + "\n" + cookie.getName(), cookie.getValue()).apply();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return cookies.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return cookies.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return cookies.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // Matches stored keys by name, and also by URI unless uri is null, which removes the name
        // under every URI.
        for (String entry : preferences.getAll().keySet()) {
            if (entry.endsWith("\n" + cookie.getName()) && (uri == null || entry.startsWith(uri + "\n"))) {
                preferences.edit().remove(entry).apply();
            }
        }
        return cookies.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // apply writes to disk in the background, while the in-memory store is emptied at once.
        preferences.edit().clear().apply();
        return cookies.removeAll();
    }
}
