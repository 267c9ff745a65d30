package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** State transitions on the server's answers: 423 locks, 410 logs out. */
@RunWith(RobolectricTestRunner.class)
public class IonCommonResponseHandlerTest extends AuthTestSupport {

    @Test
    public void lockedAndGoneAnswersChangeTheState() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // 423 moves the app to PIN_REQUIRED and starts the login screen in unlock mode.
        IonCommonResponseHandler.handleStatusCode(423, home);
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());
        Intent unlock = started(LoginActivity.class); // alice has no PIN: she unlocks by signing in
        assertTrue(unlock.getBooleanExtra(LoginActivity.UNLOCKING_EXTRA, false));

        // The handler is reset before the second code, as provision does between tests.
        IonCommonResponseHandler.reset();
        IonCommonResponseHandler.handleStatusCode(410, home);
        // The 410 logout completes asynchronously.
        await(() -> IonAuthnSessionUtils.getAuthnResponse() == null);
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
    }
}
