package com.ixravio.ion.security;

import static com.ixravio.ion.security.TenantTestSupport.await;
import static com.ixravio.ion.security.TenantTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cernerpowerchart.inventory.R;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.util.CertUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.security.cert.X509Certificate;
import java.util.List;

import ionserver.IonServer;

@RunWith(RobolectricTestRunner.class)
public class AccessCodeActivityTest {
    private IonServer server;

    @Before
    public void setUp() throws Exception {
        server = TenantTestSupport.startServer();
    }

    @After
    public void tearDown() {
        TenantTestSupport.stop(server);
    }

    /** J2: Getting Started "Enter" opens the access code screen; a code provisions the device for its tenant. */
    @Test
    public void provisionsTheTenantOfAnAccessCode() throws Exception {
        GettingStartedActivity welcome = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        assertTrue(((TextView) welcome.findViewById(R.id.gettingStartedBody)).getText().toString().contains("2018.01"));
        welcome.findViewById(R.id.getting_started_button_enter).performClick();
        ShadowActivity.IntentForResult enter = shadowOf(welcome).getNextStartedActivityForResult();
        // The access code screen is started for a result, with request code 12, not as a plain
        // start.
        assertEquals(12, enter.requestCode);

        // Provisions through the intent the welcome screen sent, signing in as nurse.
        TenantTestSupport.provision(enter.intent, "NORTH-01", "nurse");

        assertTrue(IonAuthnApplication.isSessionActive());
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getTenants();
        assertEquals(1, tenants.size());
        assertEquals("T1", tenants.get(0).tenantId);
        assertEquals("Lee, Ann", tenants.get(0).user.fullName);
        // The server records the code as claimed. The tenant store is also kept in the device's
        // server map under PROVISIONED_TENANT_STORE_KEY.
        assertTrue(server.claimedCodes().contains("NORTH-01"));
        String stored = server.deviceMap(DeviceStorageUtil.getDeviceId()).get("PROVISIONED_TENANT_STORE_KEY");
        assertTrue(stored, stored.contains("North Clinic"));
    }

    /** A second tenant of the region brings a new certificate: from then on the device is named by it. */
    @Test
    public void aNewCertificateOfTheRegionNamesTheDevice() throws Exception {
        // Adds a second tenant with its own user and access code, so that two provisionings run in
        // a row.
        server.seed("{\"tenants\":[{\"tenantId\":\"T3\",\"tenantDisplay\":\"South Clinic\",\"tenantDomain\":\"south.example\"}],"
                + "\"users\":[{\"tenantId\":\"T3\",\"username\":\"aide\",\"password\":\"pw\",\"firstName\":\"Cy\",\"lastName\":\"Ng\"}],"
                + "\"accessCodes\":[{\"code\":\"SOUTH-01\",\"tenantId\":\"T3\",\"username\":\"aide\"}]}");
        Intent accessCode = new Intent(RuntimeEnvironment.getApplication(), AccessCodeActivity.class);
        TenantTestSupport.provision(accessCode, "NORTH-01", "nurse");
        TenantTestSupport.provision(accessCode, "SOUTH-01", "aide");

        // Loads the stored certificate of prod region 1. Its serial, in hex, must appear in the
        // authorization for T3 made by the second provisioning.
        CertUtil.CertInfo stored = new CertUtil.CertInfo();
        CertUtil.loadCertificate(CertUtil.getStoredSerialNumber(true, "1").getBytes(), stored);
        String serial = ((X509Certificate) stored.keyStore.getCertificate("ixravio certificate")).getSerialNumber().toString(16);
        assertTrue(server.authorizations().toString(), server.authorizations().contains(serial + "/T3"));
    }

    /** An empty code, a code the server does not know and a used one each get their dialog, nothing is stored. */
    @Test
    public void showsTheDialogOfABadCode() {
        AccessCodeActivity screen = Robolectric.buildActivity(AccessCodeActivity.class).setup().get();
        // Enter on the field submits like the button. An empty field is refused before any request
        // is sent.
        screen.accessCodeField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("Enter an access code.", dialogMessage());

        screen.accessCodeField.setText("NOPE-404");
        screen.submitButton.performClick();
        // Server answers arrive asynchronously, so the test waits for the dialog naming the code.
        await(() -> dialogMessage().contains("NOPE-404"));
        assertEquals("The access code NOPE-404 is not valid.", dialogMessage());

        screen.accessCodeField.setText("USED-001");
        screen.submitButton.performClick();
        await(() -> dialogMessage().contains("USED-001"));
        assertEquals("The access code USED-001 was already used.", dialogMessage());
        // None of the refused codes leaves a tenant behind.
        assertTrue(ProvisionedTenantStore.getTenants().isEmpty());
    }

    /** The About screen and the page on requesting a code, opened from the access code screen, return to it. */
    @Test
    public void returnsFromTheScreensItOpens() {
        ActivityController<AccessCodeActivity> screen = Robolectric.buildActivity(AccessCodeActivity.class).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_item_about_app);
        assertEquals(AboutAppActivity.class.getName(), next().getComponent().getClassName());
        // Coming back from the opened screen must not start another activity.
        screen.pause().stop().restart().resume();
        assertNull(next()); // no home screen in its place

        screen.get().findViewById(R.id.btnDoNotHaveCode).performClick();
        assertEquals(AccessRequestActivity.class.getName(), next().getComponent().getClassName());
        screen.pause().stop().restart().resume();
        assertNull(next());
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
