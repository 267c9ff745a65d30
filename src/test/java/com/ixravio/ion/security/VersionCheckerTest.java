package com.ixravio.ion.security;

import static com.ixravio.ion.security.TenantTestSupport.await;
import static com.ixravio.ion.security.TenantTestSupport.click;
import static com.ixravio.ion.security.TenantTestSupport.dialogMessage;
import static com.ixravio.ion.security.TenantTestSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import ionserver.IonServer;

/**
 * This test starts its own server and sets a tenant without signing anyone in.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    private IonServer server;

    @Before
    public void setUp() throws Exception {
        server = TenantTestSupport.startServer();
        ProvisionedTenant tenant = new ProvisionedTenant(); // the badge chosen
        tenant.tenantId = "T1";
        tenant.prod = true;
        tenant.regionId = "1";
        IonAuthnSessionUtils.setProvisionedTenant(tenant);
    }

    @After
    public void tearDown() {
        TenantTestSupport.stop(server);
    }

    private void version(String state) {
        // daysTillExpired 5 is the number shown in the "expires in 5 days" message.
        server.seed("{\"versions\":[{\"version\":\"1.0\",\"state\":\"" + state + "\",\"daysTillExpired\":5}]}");
    }

    /** J14: an expired version must be updated, an expiring one may wait, a current one goes on; once a day. */
    @Test
    public void asksForTheUpdateTheVersionNeeds() {
        AtomicInteger continued = new AtomicInteger();
        DialogInterface.OnClickListener goOn = (dialog, which) -> continued.incrementAndGet();
        IonActivity screen = Robolectric.buildActivity(AboutAppActivity.class).setup().get();

        version("expired");
        VersionChecker.checkVersion(screen, goOn);
        await(() -> dialogMessage().startsWith("This version of the app is no longer supported"));
        // An expired version offers no "Later" button.
        assertEquals(View.GONE, latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(DialogInterface.BUTTON_NEGATIVE); // Update
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=com.cernerpowerchart.inventory", store.getDataString());
        // Sending the user to the store finishes the screen, so goOn is never called here.
        assertTrue(screen.isFinishing());

        // A new screen, since the last one is finishing.
        screen = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        version("expiring");
        VersionChecker.checkVersion(screen, goOn);
        await(() -> dialogMessage().equals("This version of the app expires in 5 days. Update it now?"));
        click(DialogInterface.BUTTON_NEUTRAL); // Later
        assertEquals(1, continued.get());

        version("expired"); // checked today already: not asked again
        VersionChecker.checkVersion(screen, goOn);
        // goOn is called straight away with no dialog, so nothing needs awaiting.
        assertEquals(2, continued.get());

        ((PreferenceHelperImpl) VersionChecker.preferenceHelper).preferences.edit().clear().apply(); // a day later
        version("current");
        VersionChecker.checkVersion(screen, goOn);
        // A current version goes on with no dialog. It is awaited because the server answers on
        // another thread.
        await(() -> continued.get() == 3);
    }
}
