package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.cernerpowerchart.inventory.R;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.supplychain.inventory.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import ionserver.IonServer;

/**
 * J5 SSO sign-in from the code the sign-in page hands back, J20 the SSO session upkeep, J6 unlock by signing in
 * again, J8 the IdP's logout page.
 */
@RunWith(RobolectricTestRunner.class)
public class SSOLoginActivityTest extends AuthTestSupport {

    @After
    public void stopSchedulers() {
        // These schedulers are static, so they are stopped after each test to keep them from
        // running into the next one.
        SSOAuthnStateTracker.setStatusPolling(false);
        if (SSOActivityTransmitter.executor != null) {
            SSOActivityTransmitter.executor.shutdownNow();
            SSOActivityTransmitter.executor = null;
        }
    }

    /** Signs alice in: the app opens the sign-in page in a custom tab, the page redirects to the app with a code. */
    private SSOLoginActivity ssoSignIn() throws Exception {
        // SSO is enabled before the home screen is built, so the factory below creates the SSO
        // manager.
        enableSso();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AuthenticationManager.Factory.create().signIn(home, null, false);
        ActivityController<SSOLoginActivity> controller = Robolectric.buildActivity(SSOLoginActivity.class,
                started(SSOLoginActivity.class)).setup();
        Uri page = tab(controller.get());
        // A first sign-in opens the tenant's login path.
        assertEquals("/api/v2/authn/login/T1", page.getPath());
        redirect(controller, post(page, "T1", "pw"));
        return controller.get();
    }

    /** The page that the activity opens in a custom tab. */
    private static Uri tab(Activity activity) throws Exception {
        Intent[] tab = new Intent[1];
        // Started intents that are not ACTION_VIEW are consumed and skipped until the custom tab's
        // intent appears.
        await(() -> (tab[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(tab[0].getAction()));
        return tab[0].getData();
    }

    /** alice submits the sign-in page's form with that password. */
    private static HttpResponse<String> post(Uri page, String tenant, String password) throws Exception {
        // Unlike the web login form, this form also carries the tenant.
        return HTTP.send(HttpRequest.newBuilder(URI.create(page.toString()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("tenant=" + tenant + "&username=alice&password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Android hands the page's redirect to SSOLoginRedirectActivity, which hands it on to the sign-in (or the badge screen). */
    private void redirect(ActivityController<? extends Activity> controller, HttpResponse<String> redirect) throws Exception {
        // The page's redirect must carry a Location; get() throws otherwise.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.headers().firstValue("Location").get()));
        Robolectric.buildActivity(SSOLoginRedirectActivity.class, view).setup();
        assertEquals(SSOLoginRedirectActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The intent the redirect activity started is delivered to the waiting activity with
        // newIntent, between pause and resume.
        controller.pause().newIntent(started(controller.get().getClass())).resume();
        await(controller.get()::isFinishing);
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
        // Set to disabled first, so the switch to enabled shows that the heartbeat's answer was
        // applied.
        session.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
        // Marks recent user activity for the heartbeat to report.
        SSOActivityTransmitter.lastActivityTime = System.currentTimeMillis();
        ActivityHeartbeatTask.instance.run(); // the server answers with the session's unlock rule
        await(() -> IonAuthnSessionUtils.getAuthnResponse().getUnlockRestrictionMode() == AuthnResponse.UnlockType.enabled);

        // another app of the SSO session locks it; the next status poll follows
        HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "api/v2/authn/session/lock"))
                .header("Cookie", "_ion_server_session=" + session.getSessionId())
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // The poll is run once directly instead of waiting for its schedule.
        SessionStatusPoller.INSTANCE.run();
        await(() -> app.getAuthnState() == AuthnState.PIN_REQUIRED);
        assertEquals(AuthnState.PIN_REQUIRED, SSOAuthnStateTracker.state);
        // and tells the other apps of the device
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.ixravio.ion.security.SSOAuthnState".equals(i.getAction())
                && "PIN_REQUIRED".equals(i.getStringExtra(AuthnState.currentStateExtra))));
    }

    /** J20: another app of the SSO session logs it off; the next status poll ends alice's sign-in on the screen shown. */
    @Test
    public void pollOfAnEndedSessionEndsTheSignIn() throws Exception {
        ssoSignIn();
        String session = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        Robolectric.buildActivity(HomeActivity.class).setup();
        HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "api/v2/authn/session"))
                .header("Cookie", "_ion_server_session=" + session)
                .DELETE().build(), HttpResponse.BodyHandlers.ofString());
        SessionStatusPoller.INSTANCE.run();
        assertNotNull(started(SSOSessionEndActivity.class));
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
        assertNull(IonAuthnSessionUtils.getAuthnResponse());
    }

    /** J20: signing in again is required (as after a request the server refused); a session check without network keeps it. */
    @Test
    public void sessionCheckWithoutNetworkKeepsSigningInAgainRequired() throws Exception {
        ssoSignIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AuthenticationManager.Factory.create().startReauthentication(home, null);
        assertEquals(AuthnState.REAUTH_REQUIRED, app.getAuthnState());
        // Stopping the server leaves the check without a connection.
        server.stop();
        try {
            Robolectric.buildActivity(HomeActivity.class).setup(); // its enforcement checks the session
            await(() -> ShadowToast.shownToastCount() > 0); // not connected
            assertEquals(AuthnState.REAUTH_REQUIRED, app.getAuthnState());
        } finally {
            // Restarted on the static field so stopServer and the later tests find a running
            // server.
            server = IonServer.start(8765);
        }
    }

    /** J6: the page locks the session; alice, with no PIN, unlocks it by signing in again. */
    @Test
    public void pageLockIsUnlockedBySigningInAgain() throws Exception {
        ssoSignIn();
        String session = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        bindScanningService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((JSMessageInterface) shadowOf(main.mainWebView).getJavascriptInterface(JSMessageInterface.INTERFACE_NAME))
                .sendMessage("{\"messageType\":\"AuthenticationLock\"}");
        Intent interstitial = started(SSOLockInterstitialActivity.class);
        assertEquals("locked", server.sessionState(session));
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());
        SSOLockInterstitialActivity lock = Robolectric.buildActivity(SSOLockInterstitialActivity.class, interstitial).setup().get();

        lock.findViewById(R.id.inter_continue_button).performClick();
        ShadowActivity.IntentForResult start = shadowOf(lock).getNextStartedActivityForResult();
        // The interstitial starts the sign-in with request code 203.
        assertEquals(203, start.requestCode);
        ActivityController<SSOLoginActivity> controller = Robolectric.buildActivity(SSOLoginActivity.class, start.intent).setup();
        Uri page = tab(controller.get());
        assertEquals("/api/v2/authn/reauth/T1", page.getPath());
        // The reauthentication page names the locked session in its assize parameter.
        assertEquals(session, page.getQueryParameter("assize"));
        // A wrong password is refused with 401 and leaves the session locked.
        assertEquals(401, post(page, "T1", "wrong").statusCode());
        assertEquals("locked", server.sessionState(session));
        redirect(controller, post(page, "T1", "pw"));
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        assertEquals("unlocked", server.sessionState(session));
        // The sign-in's result is handed back by hand, since Robolectric does not return it to the
        // interstitial.
        shadowOf(lock).receiveResult(start.intent, shadowOf(controller.get()).getResultCode(), null);
        assertTrue(lock.isFinishing());
    }

    /** J8: logging out of a tenant that names its IdP's logout page shows that page. */
    @Test
    public void logoutShowsTheIdpLogoutPage() throws Exception {
        // This seed names the IdP logout page for T1.
        server.seed("{tenants:[{tenantId:T1,idsp:idsp1,sso:true,idpLogoutUrl:'https://idp.example/logout'}]}");
        ssoSignIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.logoutButton).performClick();
        SSOLogoutActivity logout = Robolectric.buildActivity(SSOLogoutActivity.class, started(SSOLogoutActivity.class)).setup().get();
        assertEquals(Uri.parse("https://idp.example/logout"), tab(logout));
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
    }

    /**
     * Issues 12 and 18: in an SSO build a location added from the badge screen is provisioned through the custom tab;
     * after a logout the relaunch's badge screen opens the sign-in page of every region, which names the tenant signed
     * in to, and the badge screen joins that sign-in.
     */
    @Test
    public void badgeScreenJoinsTheSignInAgainAfterTheSessionEnds() throws Exception {
        server.seed("{tenants:[{tenantId:HARBOR,tenantDisplay:Harbor,idsp:idsp2,sso:true}],"
                + "users:[{tenantId:HARBOR,username:alice,password:pw,firstName:Alice,lastName:Smith}],"
                + "accessCodes:[{code:HARBOR-01,tenantId:HARBOR,username:alice}]}");
        enableSso();
        // The launch leaves the main screen stopped beneath the badge screen that enforcement
        // opens.
        ActivityController<MainActivity> main = launch();
        shadowOf(Robolectric.buildActivity(TenantManagementActivity.class, started(TenantManagementActivity.class)).setup().get())
                .clickMenuItem(R.id.menu_item_add_location);
        AccessCodeActivity access = Robolectric.buildActivity(AccessCodeActivity.class, started(AccessCodeActivity.class)).setup().get();
        access.accessCodeField.setText("HARBOR-01");
        access.submitButton.performClick();
        Intent signIn = started(SSOLoginActivity.class);
        ActivityController<SSOLoginActivity> login = Robolectric.buildActivity(SSOLoginActivity.class, signIn).setup();
        redirect(login, post(tab(login.get()), "HARBOR", "pw"));
        // The result of the sign-in is passed back to the access code screen by hand.
        shadowOf(access).receiveResult(signIn, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        // The workflow status is cleared once provisioning completes.
        await(() -> IonAuthnSessionUtils.getProvisioningWorkflowStatus() == null);
        String first = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        ListView drawer = main.restart().resume().get().navigationListView;
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());

        // Log Out is the last drawer item.
        drawer.performItemClick(null, drawer.getCount() - 1, 0); // Log Out, and Continue in its dialog
        // The Continue button is found through the dialog held in the static field.
        SSOLogoutActionDialog.dialog.findViewById(R.id.logout_continue_button).performClick();
        Intent ended = started(SSOSessionEndActivity.class);
        shadowOf(Robolectric.buildActivity(SSOSessionEndActivity.class, ended).setup().get()).clickMenuItem(R.id.menu_session_end_item_login);
        main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().pause().stop();
        ActivityController<TenantManagementActivity> badges = Robolectric.buildActivity(TenantManagementActivity.class,
                started(TenantManagementActivity.class)).setup();
        Uri page = tab(badges.get());
        // The path without a tenant is the sign-in page for every region.
        assertEquals("/api/v2/authn/login", page.getPath());
        // A refused password must leave the badge screen open.
        assertEquals(401, post(page, "HARBOR", "wrong").statusCode());
        assertFalse(badges.get().isFinishing());
        redirect(badges, post(page, "HARBOR", "pw"));
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        String second = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        // Signing in again creates a new session rather than reusing the ended one.
        assertNotEquals(first, second);
        assertEquals("unlocked", server.sessionState(second));
        assertTrue(main.restart().resume().get().authenticated);
    }
}
