package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/** The rules of the inactivity lock: which state, which timeout, how often activity is shared. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTrackerTest extends AuthTestSupport {

    @Test
    public void stateFollowsInactivityAndTheLockFlag() throws Exception {
        signIn();
        // The tenant's timeout is 60 s. At 59 s the user is still logged in, and reaching 60 s
        // exactly locks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(AuthnState.PIN_REQUIRED, TimeoutTracker.getCurrentState());

        TimeoutTracker.timeoutMillis = 0; // no timeout: only the lock flag locks
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());
        // The lock flag alone is enough to lock, with no timeout at all.
        TimeoutTracker.timeoutRecord.setLocked(true);
        assertEquals(AuthnState.PIN_REQUIRED, TimeoutTracker.getCurrentState());

        // A cleared session outranks the lock and gives LOGIN_REQUIRED.
        IonSessionUtils.clearSession(app);
        assertEquals(AuthnState.LOGIN_REQUIRED, TimeoutTracker.getCurrentState());
    }

    @Test
    public void timeoutFollowsTheKindOfTenant() {
        // A tenant without a user takes the third value, a tenant with a user the second, and no
        // tenant the first.
        TimeoutTracker.updateTimeouts(1000, 2000, 3000, 4000);
        assertEquals(3000, TimeoutTracker.timeoutMillis); // a tenant without a user is shared
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        tenant.user.globalId = "alice-id";
        TimeoutTracker.updateTimeouts(1000, 2000, 3000, 4000);
        assertEquals(2000, TimeoutTracker.timeoutMillis);
        TimeoutTracker.updateTimeouts(null, null, null, null);
        // With no values the default is 900000 ms, which is 15 minutes.
        assertEquals(900000, TimeoutTracker.timeoutMillis);
        IonAuthnSessionUtils.setProvisionedTenant(null);
        TimeoutTracker.updateTimeouts(1000, 2000, 3000, 4000);
        assertEquals(1000, TimeoutTracker.timeoutMillis);
    }

    @Test
    public void aKioskBuildWhoseTenantNamesNoKioskTimeoutLocksAfterTheTenantsTimeout() throws Exception {
        // The fields are set by reflection. isKioskApp holds the string "true", and a null
        // attributeMap means no kiosk timeout is named.
        Field kiosk = BuildSettings.BuildConfig.class.getDeclaredField("isKioskApp"); // a build with isKioskApp
        Field map = BuildSettings.BuildConfig.class.getDeclaredField("attributeMap");
        kiosk.setAccessible(true);
        map.setAccessible(true);
        kiosk.set(app.settings.buildConfig, "true");
        map.set(app.settings.buildConfig, null);
        signIn(); // the tenant names a personal timeout of 60 s and no kiosk timeout
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(AuthnState.PIN_REQUIRED, TimeoutTracker.getCurrentState());
    }

    @Test
    public void userActivityIsSharedAtMostEveryTenSeconds() throws Exception {
        signIn();
        // Clears the broadcasts sent during the sign-in, so only the ones below are counted.
        shadowOf(app).clearBroadcastIntents();
        AuthenticationManager manager = AuthenticationManager.Factory.create();
        manager.onUserActivity(app);
        // A second activity within 10 s sends no broadcast.
        manager.onUserActivity(app);
        assertEquals(1, activityBroadcasts());
        // Moving the last activity back exactly 10 s is enough for the next broadcast, so the
        // limit counts as reached.
        TimeoutTracker.lastActivityTime -= 10000;
        manager.onUserActivity(app);
        assertEquals(2, activityBroadcasts());
    }

    private long activityBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.ixravio.ion.session.USER_ACTIVITY".equals(i.getAction())).count();
    }
}
