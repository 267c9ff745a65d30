package com.ixravio.ion.security.authentication.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.security.AuthTestSupport;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.HomeActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** J6 lock on inactivity and unlock by PIN; the limit of wrong PINs. */
@RunWith(RobolectricTestRunner.class)
public class PinUnlockActivityTest extends AuthTestSupport {
    private HomeActivity home;
    private PinUnlockActivity pad;

    /** alice (PIN 2580) signed in and idle past the 60 s of her tenant: the timeout alarm locks the session. */
    @Before
    public void lockOnTimeout() throws Exception {
        server.user("T1", "alice").pin = "2580";
        signIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advancing 61 s puts the clock one second past the tenant's 60 s timeout. Sending the
        // scheduled alarm's PendingIntent is what locks the session and starts the PIN pad.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        Intent unlock = started(PinUnlockActivity.class);
        assertNotNull(unlock);
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());
        pad = Robolectric.buildActivity(PinUnlockActivity.class, unlock).setup().get();
    }

    /**
     * Appends one character per call, so each digit reaches the field as a separate edit, as key
     * presses would.
     */
    private void enter(String pin) {
        for (char c : pin.toCharArray()) {
            pad.entryFragment.pinField.append(String.valueOf(c));
        }
    }

    @Test
    public void wrongPinIsRefusedAndCountedRightPinUnlocks() throws Exception {
        enter("1111");
        // The server counts the refused PIN, then the pad shows its error and clears the field.
        // Each state is awaited on its own, because they come in after the typing.
        await(() -> server.user("T1", "alice").pinAttempts == 1);
        await(() -> pad.entryFragment.errorMessage.getVisibility() == View.VISIBLE);
        await(() -> pad.entryFragment.pinField.length() == 0); // the pad starts over
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());

        enter("2580");
        await(pad::isFinishing);
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        // A right PIN sets the server's count back to 0.
        assertEquals(0, server.user("T1", "alice").pinAttempts);
    }

    /**
     * Unlocked by PIN, alice turns biometric unlock on; at the next lock the prompt ends in an error (locked out after
     * too many tries) and the PIN pad takes over.
     */
    @Test
    public void biometricPromptErrorFallsBackToThePin() throws Exception {
        enter("2580");
        await(pad::isFinishing);
        // Fingerprint hardware, a BiometricManager that can authenticate and the user setting are
        // all set before the next lock, so that lock shows the biometric prompt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        BiometricUtils.setEnabled(true);
        // The unlock after the next lock is started from this new HomeActivity, so the check below
        // looks for it on "back".
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle(); // the prompt answers on the main thread
        assertNotNull(started(back, PinUnlockActivity.class));
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());
    }

    @Test
    public void fiveWrongPinsRequireSigningInAgain() throws Exception {
        // Four wrong PINs, counted 1 to 4. Each round waits until the server has counted it and
        // the field is empty, so the next digits are not typed into a pad still busy with the last
        // ones. The fifth, below, reaches the limit.
        for (int i = 1; i < 5; i++) {
            enter("1111");
            // An effectively final copy, because the lambda cannot capture the loop variable i.
            int attempts = i;
            await(() -> server.user("T1", "alice").pinAttempts == attempts && pad.entryFragment.pinField.length() == 0);
        }
        enter("1111");
        await(() -> IonAuthnSessionUtils.getCurrentUser().hasExceededMaxAttempts());
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "continue"
        assertNotNull(started(LoginActivity.class));
    }
}
