package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.cernerpowerchart.inventory.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: logout from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AuthTestSupport {

    @Test
    public void logoutEndsTheSessionAndReturnsToTheStart() throws Exception {
        signIn();
        String session = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.logoutButton).performClick();
        // The server session ends first, and the local response is cleared afterwards. Both
        // answers arrive on other threads, hence the two waits.
        await(() -> "ended".equals(server.sessionState(session)));
        await(() -> IonAuthnSessionUtils.getAuthnResponse() == null);

        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
        // Logging out drops the inactivity record as well.
        assertNull(TimeoutTracker.timeoutRecord);
        // the launcher screen starts over
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(home).getNextStartedActivity().getComponent());
    }
}
