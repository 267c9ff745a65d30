package com.ixravio.ion.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.ixravio.ion.security.AuthTestSupport;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.supplychain.inventory.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** J17: the inactivity broadcasts shared by the ION apps of the device. */
@RunWith(RobolectricTestRunner.class)
public class SharedInactivityReceiverTest extends AuthTestSupport {
    /**
     * Both broadcasts are sent with this permission, so only receivers holding it get them.
     */
    private static final String PERMISSION = "com.ixravio.ion.INACTIVITY";

    @Test
    public void activityInAnotherAppExtendsTheTimeoutAnotherLoginLocks() throws Exception {
        server.user("T1", "alice").pin = "2580";
        ActivityController<MainActivity> main = launchAndSignIn("alice").pause().stop();
        // 40 s is under the 60 s timeout, so the session is still open when the other app's
        // activity arrives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        // the user works in another ION app of the tenant
        app.sendBroadcast(SharedInactivityReceiver.createActivityIntent("alice"), PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        // The shared activity moves the last-activity time to the current clock.
        assertEquals(SystemClock.elapsedRealtime(), (long) TimeoutTracker.timeoutRecord.getLastActivityTimestamp());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40)); // 80 s after the login, 40 s after the activity
        // Still logged in at 80 s only because the timeout now counts from the shared activity,
        // not from the login.
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());

        // bob signs in on another ION app of the device: alice's session locks
        app.sendBroadcast(SharedInactivityReceiver.createUserBroadcast("bob", "bob-id", "T1", true), PERMISSION);
        // Delivers the broadcast on the main looper before the lock state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TimeoutTracker.timeoutRecord.isLocked());
        assertEquals(AuthnState.PIN_REQUIRED, TimeoutTracker.getCurrentState());
        main.restart().resume(); // back in this app: the PIN pad unlocks
        assertNotNull(started(PinUnlockActivity.class));
    }
}
