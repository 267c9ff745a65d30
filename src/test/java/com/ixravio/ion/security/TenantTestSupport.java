package com.ixravio.ion.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.function.Supplier;

import ionserver.IonServer;

/** What the tenant tests share: the ION server stand-in, waiting for its answers, a fresh device. */
public final class TenantTestSupport {
    /**
     * T2 is the only non-production tenant. USED-001 is already claimed and has no user.
     */
    static final String SEED = "{\"tenants\":["
            + "{\"tenantId\":\"T1\",\"tenantDisplay\":\"North Clinic\",\"tenantDomain\":\"north.example\",\"tenantColor\":\"#336699\"},"
            + "{\"tenantId\":\"T2\",\"prod\":false,\"tenantDisplay\":\"Test Lab\",\"tenantDomain\":\"lab.example\"}],"
            + "\"users\":[{\"tenantId\":\"T1\",\"username\":\"nurse\",\"password\":\"pw\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"},"
            + "{\"tenantId\":\"T2\",\"username\":\"tech\",\"password\":\"pw\",\"firstName\":\"Bo\",\"lastName\":\"Kim\"}],"
            + "\"accessCodes\":[{\"code\":\"NORTH-01\",\"tenantId\":\"T1\",\"username\":\"nurse\"},"
            + "{\"code\":\"LAB-0001\",\"tenantId\":\"T2\",\"username\":\"tech\"},"
            + "{\"code\":\"USED-001\",\"tenantId\":\"T1\",\"claimed\":true}]}";

    /** Static state lives on from test to test in one JVM: each test starts on a new device. */
    static IonServer startServer() throws Exception {
        // The reset also runs here, so a test starts clean even if the previous one never reached
        // stop().
        reset();
        // A fixed ANDROID_ID gives every test's device the same, repeatable id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718"); // the device's id
        // The port is fixed, so only one server can run at a time.
        IonServer server = IonServer.start(8765);
        server.seed(SEED);
        return server;
    }

    static void stop(IonServer server) {
        server.stop();
        reset();
    }

    private static void reset() {
        // Every static the tests change goes back to its start value here. A new static that keeps
        // state between tests must be added.
        DeviceStorageUtil.instance = null;
        DeviceStorageUtil.deviceMap = null;
        DeviceStorageUtil.deviceId = null;
        DeviceStorageUtil.mapDirty = false;
        DeviceStorageUtil.refreshPending = false;
        DeviceStorageUtil.discoveryRunning = false;
        SessionStore.instance = new SessionStore();
        CernVolley.initCookies(RuntimeEnvironment.getApplication());
        // Cookies are dropped so a session from an earlier test cannot sign in the next one.
        CernVolley.cookieManager.getCookieStore().removeAll();
        AccessCodeActivity.isProd = true;
        AccessCodeActivity.needsClaimCheck = false;
        VersionChecker.preferenceHelper = null;
    }

    /** Runs the main looper until the supplier gives a value (the server answers on Volley's threads). */
    static <T> T await(Supplier<T> value) {
        // Waits at most 10 s, then fails.
        long end = System.currentTimeMillis() + 10000;
        for (T v = value.get(); ; v = value.get()) {
            // Null and Boolean.FALSE both mean "not yet". Any other value, Boolean.TRUE included,
            // is returned, so a Boolean supplier works as a condition.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs the main-looper tasks that Volley's callbacks posted. The short sleep leaves
            // time for the worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The newest alert shown (progress dialogs are shown too), or null. */
    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping any dialog that is not an alert.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Clicks a button of the newest alert; the dialog hands the click on through the main looper. */
    static void click(int button) {
        // Throws NullPointerException if no alert has been shown.
        latestAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest alert shown, or "". */
    static String dialogMessage() {
        AlertDialog alert = latestAlert();
        return alert == null ? "" : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the sign-in the activity started: LoginActivity, its page played as the web view would (J4). */
    public static void signIn(Activity starter, String username) throws Exception {
        ShadowActivity.IntentForResult started = await(() -> { // the PIN wizard of an earlier sign-in may come first
            // getNextStartedActivityForResult consumes each intent, so any earlier non-login start
            // is dropped here.
            ShadowActivity.IntentForResult next = shadowOf(starter).getNextStartedActivityForResult();
            return next != null && next.intent.getComponent().getClassName().equals(LoginActivity.class.getName()) ? next : null;
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // Waits until the web view has loaded the page URL before the form is posted.
        await(() -> login.pageUrl.equals(shadowOf(login.webView).getLastLoadedUrl()));
        // The form is posted with the JDK client, since Robolectric's web view does not run pages.
        // No Set-Cookie or Location header makes the get() calls below throw.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(login.pageUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=pw")).build(),
                HttpResponse.BodyHandlers.ofString());
        CookieManager.getInstance().setCookie(login.pageUrl, page.headers().firstValue("Set-Cookie").get());
        // Location may be relative, so it is resolved against the page URL.
        String next = URI.create(login.pageUrl).resolve(page.headers().firstValue("Location").get()).toString();
        // Hands the redirect to the app's web view client, which sees it as the web view would.
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, next);
        await(login::isFinishing);
        // The result is delivered by hand, because Robolectric does not pass results between
        // activities it builds separately.
        shadowOf(starter).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /**
     * Provisions the device from the access code screen (J2's path): the code is submitted, the
     * code's user signs in, the code is claimed, the tenant stored and the device map saved.
     */
    static ActivityController<AccessCodeActivity> provision(Intent start, String code, String user) throws Exception {
        ActivityController<AccessCodeActivity> screen = Robolectric.buildActivity(AccessCodeActivity.class, start).setup();
        screen.get().accessCodeField.setText(code);
        // Submitting starts LoginActivity for a result, and signIn answers it.
        screen.get().submitButton.performClick();
        signIn(screen.get(), user);
        await(() -> IonAuthnSessionUtils.getProvisioningWorkflowStatus() == null); // ends with the device map saved
        return screen;
    }
}
