package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cernerpowerchart.inventory.R;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J7: create, change and remove the PIN from the security settings. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsActivityTest extends AuthTestSupport {

    /** Clicks a button of the security settings and returns the screen that it opens. */
    private <T extends Activity> T open(int button, Class<T> cls) throws InterruptedException {
        // A new settings screen on each call. The click only records the started intent, so the
        // target screen is built from that intent here.
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        settings.findViewById(button).performClick();
        Intent next = started(cls);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Types a PIN on the pad, one digit after the other. */
    private static void type(PinEntryActivity pad, String pin) {
        for (char c : pin.toCharArray()) {
            // Each digit is a separate edit of the field, like one key press on the pad.
            pad.entryFragment.pinField.append(String.valueOf(c));
        }
    }

    /** Presses "Done" on the dialog that confirms the new PIN. */
    private static void done() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click reaches the dialog's listener through the main looper. Idling runs it before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pin() {
        // Reads the PIN the server holds for alice in T1, so the checks see what was stored rather
        // than what the screen shows.
        return server.user("T1", "alice").pin;
    }

    @Test
    public void createsChangesAndRemovesThePin() throws Exception {
        signIn();
        PinEntryActivity create = open(R.id.btn_create_pin, PinEntryActivity.class);
        type(create, "2468");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // "confirm the PIN"
        type(create, "2468");
        // The server answers on another thread, so the stored PIN and then the dialog are awaited
        // rather than checked at once.
        await(() -> "2468".equals(pin()));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        done();

        PinEntryActivity change = open(R.id.btn_change_pin, PinEntryActivity.class);
        // Waits until the pad accepts input before the current PIN is typed.
        await(() -> change.entryFragment.pinField.isEnabled());
        type(change, "2468"); // the current PIN, then the new one twice
        // The field empties once the current PIN is taken and the new one is asked for.
        await(() -> change.entryFragment.pinField.length() == 0);
        type(change, "1357");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(change, "1357");
        await(() -> "1357".equals(pin()));

        PinRemoveWizardActivity remove = open(R.id.btn_remove_pin, PinRemoveWizardActivity.class);
        remove.findViewById(R.id.pin_remove_button).performClick();
        // pin() gives null once the server keeps no PIN for alice. Only then is the local user
        // checked.
        await(() -> pin() == null);
        assertEquals(false, IonAuthnSessionUtils.getCurrentUser().hasPin());
    }

    /** Opened before a sign-in, in a tenant with biometric unlock: the screen comes back once alice has signed in. */
    @Test
    public void comesBackAfterTheSignIn() throws Exception {
        server.seed("{tenants:[{tenantId:T1,tenantDisplay:'Test Hospital',idsp:idsp1,"
                + "features:{'authn/android/enable_biometric_unlock':true}}]}");
        // The controller is kept so this same screen can be paused, stopped and restarted around
        // the sign-in.
        ActivityController<SecuritySettingsActivity> settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup();
        TenantTestSupport.signIn(settings.pause().stop().get(), "alice");
        settings.restart().resume();
        // The message depends on the signed-in tenant's features, so seeing it shows the screen
        // was refreshed after the sign-in.
        assertEquals(app.getString(R.string.biometric_device_cannot_support_message),
                ((TextView) settings.get().findViewById(R.id.biometric_unable_message)).getText().toString());
    }
}
