package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** J5 SSO sign-in from the code the sign-in page hands back, J20 the SSO session upkeep. */
@RunWith(RobolectricTestRunner.class)
public class SSOLoginActivityTest extends AuthTestSupport {

    @After
    public void stopSchedulers() {
        SSOAuthnStateTracker.setStatusPolling(false);
        if (SSOActivityTransmitter.executor != null) {
            SSOActivityTransmitter.executor.shutdownNow();
            SSOActivityTransmitter.executor = null;
        }
    }

    /** Signs alice in: the app opens the sign-in page in a custom tab, the page redirects to the app with a code. */
    private SSOLoginActivity ssoSignIn() throws Exception {
        enableSso();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AuthenticationManager.Factory.create().signIn(home, null, false);
        Intent start = started(SSOLoginActivity.class);
        ActivityController<SSOLoginActivity> controller = Robolectric.buildActivity(SSOLoginActivity.class, start).setup();
        SSOLoginActivity login = controller.get();
        Intent[] tab = new Intent[1];
        await(() -> (tab[0] = shadowOf(login).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(tab[0].getAction()));
        Uri page = tab[0].getData();
        assertEquals("/api/v2/authn/login/T1", page.getPath());

        HttpResponse<String> redirect = HTTP.send(HttpRequest.newBuilder(URI.create(page.toString()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=alice&password=pw")).build(),
                HttpResponse.BodyHandlers.ofString());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.headers().firstValue("Location").get()));
        Activity receiver = Robolectric.buildActivity(SSOLoginRedirectActivity.class, view).setup().get();
        assertEquals(SSOLoginRedirectActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller.pause().newIntent(started(SSOLoginActivity.class)).resume();
        await(login::isFinishing);
        return login;
    }

    @Test
    public void signsInWithTheHandedBackCode() throws Exception {
        SSOLoginActivity login = ssoSignIn();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        AuthnResponse session = IonAuthnSessionUtils.getAuthnResponse();
        assertTrue(session.getIsSSOSession());
        assertEquals("unlocked", server.sessionState(session.getSessionId()));
    }

    @Test
    public void pollsTheSessionStatusAndPingsActivity() throws Exception {
        ssoSignIn();
        AuthnResponse session = IonAuthnSessionUtils.getAuthnResponse();
        session.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
        SSOActivityTransmitter.lastActivityTime = System.currentTimeMillis();
        ActivityHeartbeatTask.instance.run(); // the server answers with the session's unlock rule
        await(() -> IonAuthnSessionUtils.getAuthnResponse().getUnlockRestrictionMode() == AuthnResponse.UnlockType.enabled);

        // another app of the SSO session locks it; the next status poll follows
        HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "api/v2/authn/session/lock"))
                .header("Cookie", "_ion_server_session=" + session.getSessionId())
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        SessionStatusPoller.INSTANCE.run();
        await(() -> app.getAuthnState() == AuthnState.PIN_REQUIRED);
        assertEquals(AuthnState.PIN_REQUIRED, SSOAuthnStateTracker.state);
        // and tells the other apps of the device
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.ixravio.ion.security.SSOAuthnState".equals(i.getAction())
                && "PIN_REQUIRED".equals(i.getStringExtra(AuthnState.currentStateExtra))));
    }
}
