package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J4: ION web login from an authenticated screen to LOGGED_IN. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AuthTestSupport {

    @Test
    public void signsInFromTheLoginPage() throws Exception {
        // With no session, the home screen's enforcement starts the login activity.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent started = started(LoginActivity.class);

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started).setup();
        LoginActivity login = controller.get();
        await(() -> login.pageUrl.equals(shadowOf(login.webView).getLastLoadedUrl()));
        // The page URL is built from the provisioned tenant ID, T1.
        assertEquals(BASE + "authn/T1/login", login.pageUrl);

        // A wrong password gives no redirect, so the web view reloads the page and no session is
        // stored.
        playLoginPage(login, "wrong"); // the page shows its error and stays
        assertNull(IonAuthnSessionUtils.getAuthnResponse());
        playLoginPage(login, "pw");
        await(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        assertEquals("alice", IonAuthnSessionUtils.getCurrentUser().getUsername());
        // The tenant's 60 s inactivity capability times 1000 gives 60000 ms.
        assertEquals(60000, TimeoutTracker.timeoutMillis);
        assertEquals("unlocked", server.sessionState(IonAuthnSessionUtils.getAuthnResponse().getSessionId()));
    }

    /** The tenant's unlock rule is one this version of the app does not know: the sign-in still completes. */
    @Test
    public void signsInUnderAnUnknownUnlockRule() throws Exception {
        // badgeTap is the unlock mode the app does not know.
        server.seed("{tenants:[{tenantId:T1,tenantDisplay:'Test Hospital',idsp:idsp1,sso:true,unlockRestrictionMode:badgeTap}]}");
        signIn();
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        assertEquals("alice", IonAuthnSessionUtils.getCurrentUser().getUsername());
    }
}
