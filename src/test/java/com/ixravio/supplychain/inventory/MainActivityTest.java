package com.ixravio.supplychain.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.AuthTestSupport;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.TenantTestSupport;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.webview.JSMessageInterface;
import com.cernerpowerchart.inventory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import scanning.SoftKeyboardListener;

/** J9, J10, J11: the main screen of a signed-in user, its drawer, web page bridge and settings list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AuthTestSupport {
    private MainActivity main;
    private ShadowWebView page;

    @Before
    public void signInAndLaunch() throws Exception {
        main = launchAndSignIn("alice").get();
        page = shadowOf(main.mainWebView);
        await(() -> true);
    }

    /** The start command's second screen: a signed-in user gets the web app. */
    @Test
    public void launchesSignedIn() {
        // BASE is the server address from AuthTestSupport; the web app lives under this path.
        assertEquals(BASE + "supplychain/inventory", page.getLastLoadedUrl());
        LaunchAppTest.show(main);
    }

    @Test
    public void fauxScanReachesThePage() throws Exception {
        // Cleared so the next started service is the one the scan causes.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.ixravio.scanning.faux.SCAN")
                .putExtra("SCAN_RESULT", "0012345678905").putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // Hands the started intent to the scanning service, as Android would.
        scanningService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        await(() -> page.getLastEvaluatedJavascript().contains("0012345678905"));
        // The page receives the format as a JSON field.
        assertTrue(page.getLastEvaluatedJavascript().contains("\"format\":\"UPC_A\""));
    }

    @Test
    public void pageBridgeAndErrors() throws Exception {
        JSMessageInterface bridge = (JSMessageInterface) page.getJavascriptInterface(JSMessageInterface.INTERFACE_NAME);
        // The reply echoes messageId 7, so the page can match it to its request.
        bridge.sendMessage("{\"messageId\":\"7\",\"messageType\":\"CapabilityDiscovery\"}");
        await(() -> page.getLastEvaluatedJavascript().contains("\"messageId\":\"7\""));
        assertTrue(page.getLastEvaluatedJavascript().contains("\"authentication.logout\":true"));

        new SoftKeyboardListener(main).onVisibilityChanged(true);
        assertTrue(page.getLastEvaluatedJavascript().contains("SOFT_KEYBOARD_UP"));
        new SoftKeyboardListener(main).onVisibilityChanged(false);
        assertTrue(page.getLastEvaluatedJavascript().contains("SOFT_KEYBOARD_DOWN"));

        // A 408 status shows the retry button. Clicking it reloads the page once.
        bridge.sendMessage("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":408}}");
        await(() -> main.findViewById(R.id.retryButton) != null);
        int reloads = page.getReloadInvocations();
        main.findViewById(R.id.retryButton).performClick();
        assertEquals(reloads + 1, page.getReloadInvocations());

        bridge.sendMessage("{\"messageType\":\"AuthenticationShowSecuritySettings\"}");
        assertNotNull(started(SecuritySettingsActivity.class));
        // Logout from the page clears the authentication response.
        bridge.sendMessage("{\"messageType\":\"AuthenticationLogout\"}");
        await(() -> IonAuthnSessionUtils.getAuthnResponse() == null);
    }

    @Test
    public void drawerActs() throws Exception {
        ListView drawer = main.navigationListView;
        assertEquals(2, drawer.getCount()); // settings, logout: lock only in SSO sessions
        drawer.performItemClick(null, 0, 0);
        assertNotNull(started(SettingsActivity.class));
        // Read before logout, because the response is null afterwards.
        String session = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        drawer.performItemClick(null, 1, 1); // the user's logout ends the session on the server too
        await(() -> IonAuthnSessionUtils.getAuthnResponse() == null && "ended".equals(server.sessionState(session)));
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());

        // the app starts over on the badge screen, where another user signs in (issue 12: not only once a process)
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().pause().stop();
        TenantTestSupport.signIn(Robolectric.buildActivity(TenantManagementActivity.class, started(TenantManagementActivity.class)).setup().get(), "bob");
        assertTrue(again.restart().resume().get().authenticated);
        assertEquals("bob", IonAuthnSessionUtils.getCurrentUser().getUsername());
    }

    @Test
    public void settingsListActs() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.ionSettingsListView);
        // The label at position 0 depends on whether the user has a PIN.
        assertEquals("Create PIN", list.getItemAtPosition(0)); // alice has no PIN yet
        list.performItemClick(null, 0, 0);
        assertNotNull(started(PinEntryActivity.class));
        list.performItemClick(null, 1, 1);
        assertNotNull(started(AboutAppActivity.class));
        // Read before position 2 ends the session, because the response is cleared afterwards.
        String session = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        list.performItemClick(null, 2, 2);
        await(() -> "ended".equals(server.sessionState(session)));
    }
}
