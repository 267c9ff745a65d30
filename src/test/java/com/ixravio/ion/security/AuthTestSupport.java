package com.ixravio.ion.security;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionStore;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.scanning.service.ScanningService;
import com.ixravio.supplychain.inventory.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import ionserver.IonServer;

/**
 * The sign-in tests' common ground: the ION server stand-in with tenant T1 and user alice, a device
 * provisioned for T1, and the static state of the app cleared between tests.
 */
public abstract class AuthTestSupport {
    /**
     * The port must match the 8765 that startServer opens. The trailing slash lets paths such as
     * "devices/..." be appended directly.
     */
    protected static final String BASE = "http://localhost:8765/";
    protected static final HttpClient HTTP = HttpClient.newHttpClient();
    protected static IonServer server;
    protected IonAuthnApplication app;
    protected ProvisionedTenant tenant;
    protected ServiceController<ScanningService> scanningService;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class. The provision method reseeds it before each
        // test, so a test that seeds again replaces that state.
        server = IonServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void provision() throws Exception {
        // Runs before every test, so a test's own seed call comes after this one. The 60 s
        // inactivity capability is read by the app as a 60000 ms timeout.
        server.seed("{tenants:[{tenantId:T1,tenantDisplay:'Test Hospital',idsp:idsp1,sso:true,"
                + "capabilities:{'authn/personal/inactivity_session_lock_max_sec':60}}],"
                + "users:[{tenantId:T1,username:alice,password:pw,firstName:Alice,lastName:Smith},"
                + "{tenantId:T1,username:bob,password:pw,firstName:Bob,lastName:Jones}],"
                + "accessCodes:[{code:CODE1,tenantId:T1,username:alice}]}");
        app = (IonAuthnApplication) RuntimeEnvironment.getApplication();
        // The app keeps this state in static fields that outlive a test in the same process. Each
        // field is reset so one test's session, lock or SSO check does not leak into the next.
        SessionStore.instance.values.clear();
        TimeoutTracker.timeoutRecord = null;
        TimeoutTracker.lastActivityTime = 0;
        IonAuthnActivity.isFirstActivityAccessSet = true; // the device storage is loaded
        IonAuthenticationManager.enforcementInProgress = false;
        SSOAuthenticationManager.checkingSecurity = false;
        SSOAuthenticationManager.ssoSession = null;
        IonSessionUtils.setLoggingOutToken(null);
        IonCommonResponseHandler.reset();
        CernVolley.initCookies(app);
        // initCookies comes first so the cookie manager exists before its store is emptied.
        CernVolley.cookieManager.getCookieStore().removeAll();
        // a device provisioned for T1: its client certificate and the stored tenant
        String credential = JsonParser.parseString(get("devices/access_codes/CODE1")).getAsJsonObject()
                .get("credential").getAsString();
        CertUtil.saveClientCertificate(credential, true, "1");
        tenant = new ProvisionedTenant();
        tenant.tenantId = "T1";
        tenant.tenantDisplay = "Test Hospital";
        tenant.idsp = "idsp1";
        ProvisionedTenantStore.saveTenant(tenant);
        IonAuthnSessionUtils.setProvisionedTenant(tenant);
        DeviceStorageUtil.firstLoad = false;
        // and the device map that provisioning leaves on the server
        HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "devices/" + DeviceStorageUtil.getDeviceId() + "/items/DEVICE_STORAGE"))
                .PUT(HttpRequest.BodyPublishers.ofString(new Gson().toJson(DeviceStorageUtil.deviceMap))).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** Turns on SSO as a build with useSSOAuthentication and a device where SSO was seen would. */
    protected void enableSso() throws Exception {
        // The fields are written through reflection with setAccessible, whatever their access.
        Field sso = BuildSettings.BuildConfig.class.getDeclaredField("useSSOAuthentication");
        Field map = BuildSettings.BuildConfig.class.getDeclaredField("attributeMap");
        sso.setAccessible(true);
        map.setAccessible(true);
        sso.set(app.settings.buildConfig, "true");
        map.set(app.settings.buildConfig, null);
        IonAuthnApplication.ssoOverride = null;
        IonAuthnApplication.markSsoPossible();
        // Dropped so a manager chosen before SSO was turned on is not kept.
        app.authenticationManager = null;
    }

    /** Signs alice in through the LoginActivity, the page's part played as the web view would. */
    protected LoginActivity signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // The form is posted only after the web view has loaded the page URL, so the redirect
        // reaches a client that is on that page.
        await(() -> login.pageUrl.equals(shadowOf(login.webView).getLastLoadedUrl()));
        playLoginPage(login, "pw");
        // The activity finishing marks a completed sign-in.
        await(login::isFinishing);
        return login;
    }

    /** Binds the scanning service for the main screen, as Android binds the manifest's service. */
    protected void bindScanningService() {
        Intent bind = new Intent(app, ScanningService.class);
        scanningService = Robolectric.buildService(ScanningService.class, bind).create();
        // Robolectric does not bind services on its own; registering the binder makes bindService
        // for this intent deliver it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), scanningService.get().onBind(bind));
    }

    /** The user starts the app from the launcher: what its enforcement opens covers the main screen. */
    protected ActivityController<MainActivity> launch() {
        bindScanningService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Leaves the main screen stopped, as it is when the screen its enforcement starts covers
        // it.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().pause().stop();
    }

    /** The launch, then the sign-in page its enforcement opens; once the user has signed in the screen comes back. */
    protected ActivityController<MainActivity> launchAndSignIn(String username) throws Exception {
        ActivityController<MainActivity> screen = launch();
        TenantTestSupport.signIn(screen.get(), username);
        // Brings the main screen back to the foreground after the sign-in.
        return screen.restart().resume();
    }

    /** Submits the login form as the web view does, keeps its cookie and follows its redirect. */
    protected static void playLoginPage(LoginActivity login, String password) throws Exception {
        // The username is always alice; only the password varies.
        HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create(login.pageUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=alice&password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only the first Set-Cookie header is kept.
        page.headers().firstValue("Set-Cookie").ifPresent(c -> CookieManager.getInstance().setCookie(BASE, c));
        // With no Location header (a refused password), the page URL itself is loaded again.
        String next = page.headers().firstValue("Location").orElse(login.pageUrl);
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, URI.create(BASE).resolve(next).toString());
    }

    /** The next activity that the given one started of that class (others started before are skipped). */
    protected static Intent started(Activity activity, Class<?> cls) {
        // getNextStartedActivity consumes each intent, so skipped intents are gone for later
        // calls.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        // Null when no started activity of that class is left.
        return null;
    }

    /** Waits for the next activity started of that class (the app's other starts are skipped). */
    protected static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        try {
            await(() -> {
                // Reads the application's started activities, which catches starts from any
                // context. The loop stops at the first match.
                for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
                }
                return found[0] != null;
            });
        } catch (InterruptedException e) {
            // Wrapped so callers need not declare InterruptedException.
            throw new AssertionError(e);
        }
        return found[0];
    }

    protected static String get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep give about 10 s, plus the time the looper spends idling.
        for (int i = 0; i < 500; i++) {
            // Idling runs tasks that background threads posted to the main looper, such as request
            // answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (ConcurrentModificationException e) {
                // a background thread's broadcast came in while the list was read: read it again
            }
            Thread.sleep(20);
        }
        // One last check after the loop fails with "timed out" if the condition still does not
        // hold.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
