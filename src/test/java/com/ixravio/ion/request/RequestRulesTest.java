package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rules the app's requests rest on: regions, the one cookie store, retries. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void regionUrlsComeFromTheBuildSettings() {
        // Prod region 1 points at the local test server. An unconfigured region gives null.
        assertEquals("http://localhost:8765", IonSecurityRequestHelper.getRegionUrl(true, "1"));
        assertNull(IonSecurityRequestHelper.getRegionUrl(true, "9"));
    }

    @Test
    public void everyCookieStoreSharesTheSessionCookieUntilItIsCleared() throws Exception {
        URI server = URI.create("http://localhost:8765");
        // Every PersistentCookieStore instance writes to the same preferences file. Cookies added
        // through new instances therefore show in the shared manager.
        CernVolley.initCookies(app);
        CernVolley.cookieManager.getCookieStore().removeAll();
        new PersistentCookieStore(app).add(server, new HttpCookie("_ion_server_session", "s1"));
        new PersistentCookieStore(app).add(server, new HttpCookie("other", "o1"));
        assertEquals(2, CernVolley.cookieManager.getCookieStore().get(server).size());
        // Each cookie is one entry in CookiePrefsFile.
        assertEquals(2, app.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).getAll().size());

        // Only _ion_server_session is removed; the other cookie stays, in memory and on disk.
        CernVolley.clearSessionCookie(app);
        assertEquals("other", new PersistentCookieStore(app).get(server).get(0).getName());
        assertEquals(1, new PersistentCookieStore(app).get(server).size());
    }

    /** A cookie the server expires (a logout) leaves the store; after a restart it does not come back. */
    @Test
    public void aCookieTheServerExpiresIsNotKept() throws Exception {
        // A Set-Cookie with Max-Age=0 removes the stored cookie. The preferences file is left
        // empty, so nothing returns on a restart.
        CookieManager cookies = new CookieManager(new PersistentCookieStore(app), CookiePolicy.ACCEPT_ALL);
        cookies.getCookieStore().removeAll();
        cookies.put(URI.create("http://localhost:8765/api/v2/authn/login"), setCookie("_ion_server_session=s1; Path=/"));
        cookies.put(URI.create("http://localhost:8765/api/v2/authn/logout"), setCookie("_ion_server_session=; Max-Age=0; Path=/"));
        assertEquals("{}", app.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).getAll().toString());
    }

    /** A web view cookie keeps its whole value, "=" padding too, in the app's store. */
    @Test
    public void aWebViewCookieIsCopiedWhole() {
        new PersistentCookieStore(app).removeAll();
        // The trailing "==" must survive the copy into the app's store.
        android.webkit.CookieManager.getInstance().setCookie("http://localhost:8765/", "token=YWJjZA==");
        CookieUtil.copyWebviewCookies(app, "http://localhost:8765/");
        assertEquals("YWJjZA==", new PersistentCookieStore(app).get(URI.create("http://localhost:8765/")).get(0).getValue());
    }

    private static Map<String, List<String>> setCookie(String header) {
        return Collections.singletonMap("Set-Cookie", Collections.singletonList(header));
    }

    @Test
    public void aServerAnswerIsNeverRetriedButATimeoutIs() throws Exception {
        CernRequest.CernDefaultRetryPolicy policy = new CernRequest.CernDefaultRetryPolicy(1000, 1, 1f);
        // A timeout uses up one retry. A response with status 500 is rethrown at once, even though
        // a retry is left.
        policy.retry(new TimeoutError());
        assertEquals(1, policy.getCurrentRetryCount());
        try {
            new CernRequest.CernDefaultRetryPolicy(1000, 1, 1f).retry(
                    new VolleyError(new NetworkResponse(500, new byte[0], false, 0, null)));
            fail("retried a 500");
        } catch (VolleyError expected) {
            assertTrue(expected.networkResponse.statusCode == 500);
        }
    }
}
