package com.ixravio.ion.security;

import static com.ixravio.ion.security.TenantTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cernerpowerchart.inventory.R;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import ionserver.IonServer;

/**
 * Each test starts its own server and resets the device, because static state outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class TenantManagementActivityTest {
    private IonServer server;

    @Before
    public void setUp() throws Exception {
        server = TenantTestSupport.startServer();
    }

    @After
    public void tearDown() {
        TenantTestSupport.stop(server);
    }

    /** The texts of the list's rows: group banners and badges (tenant display). */
    private static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A group banner is itself a TextView with the prodBanner id, and findViewById on it
            // returns itself. A badge is a layout holding the name field.
            TextView text = row.findViewById(row instanceof TextView ? R.id.prodBanner : R.id.tenant_domain_name_pretty);
            // A row without the field counts as "". This keeps exactly one entry per child, so an
            // index in the list matches getChildAt.
            rows.add(text != null ? text.getText().toString() : "");
        }
        return rows;
    }

    /** J3: the badges of the provisioned tenants by environment; a tap signs in, a long press removes one. */
    @Test
    public void listsSignsInAndRemovesTenants() throws Exception {
        Intent accessCode = new Intent(RuntimeEnvironment.getApplication(), AccessCodeActivity.class);
        TenantTestSupport.provision(accessCode, "NORTH-01", "nurse");
        // The second code is stored as a non-production tenant. reset() sets the flag back to
        // true.
        AccessCodeActivity.isProd = false;
        TenantTestSupport.provision(accessCode, "LAB-0001", "tech");

        TenantManagementActivity badges = Robolectric.buildActivity(TenantManagementActivity.class).setup().get();
        ExpandableListView list = badges.tenantList;
        // Four rows means two banners and two badges. The wait lasts until all of them are laid
        // out.
        List<String> rows = await(() -> list.getChildCount() == 4 ? rows(list) : null);
        assertTrue(rows.toString(), rows.containsAll(List.of("Production", "North Clinic", "Non-Production", "Test Lab")));

        View north = list.getChildAt(rows.indexOf("North Clinic"));
        north.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(badges).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // A tap on a badge starts the sign-in with request 201. Removal answers with 202.
        assertEquals(201, signIn.requestCode);

        north.performLongClick();
        TenantTestSupport.click(DialogInterface.BUTTON_NEGATIVE); // Remove
        TenantTestSupport.signIn(badges, "nurse"); // confirms the removal (request 202)

        // Only T2 is left once the removal completes.
        await(() -> ProvisionedTenantStore.getTenants().size() == 1);
        assertEquals("T2", ProvisionedTenantStore.getTenants().get(0).tenantId);
        assertFalse(server.authorizations().toString(), server.authorizations().toString().contains("/T1"));
        // the region's map on the server is told too, so the discovery that follows keeps the location removed
        await(() -> !server.deviceMap(DeviceStorageUtil.getDeviceId()).get("PROVISIONED_TENANT_STORE_KEY").contains("T1"));
        // Waits for the discovery to end, then checks that it did not bring T1 back.
        await(() -> !DeviceStorageUtil.discoveryRunning);
        assertEquals(1, ProvisionedTenantStore.getTenants().size());
    }
}
