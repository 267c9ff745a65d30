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

import java.net.HttpCookie;
import java.net.URI;

/** The rules the app's requests rest on: regions, the one cookie store, retries. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void regionUrlsComeFromTheBuildSettings() {
        assertEquals("http://localhost:8765", IonSecurityRequestHelper.getRegionUrl(true, "1"));
        assertNull(IonSecurityRequestHelper.getRegionUrl(true, "9"));
    }

    @Test
    public void everyCookieStoreSharesTheSessionCookieUntilItIsCleared() throws Exception {
        URI server = URI.create("http://localhost:8765");
        CernVolley.initCookies(app);
        CernVolley.cookieManager.getCookieStore().removeAll();
        new PersistentCookieStore(app).add(server, new HttpCookie("_ion_server_session", "s1"));
        new PersistentCookieStore(app).add(server, new HttpCookie("other", "o1"));
        assertEquals(2, CernVolley.cookieManager.getCookieStore().get(server).size());
        assertEquals(2, app.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).getAll().size());

        CernVolley.clearSessionCookie(app);
        assertEquals("other", new PersistentCookieStore(app).get(server).get(0).getName());
        assertEquals(1, new PersistentCookieStore(app).get(server).size());
    }

    @Test
    public void aServerAnswerIsNeverRetriedButATimeoutIs() throws Exception {
        CernRequest.CernDefaultRetryPolicy policy = new CernRequest.CernDefaultRetryPolicy(1000, 1, 1f);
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
