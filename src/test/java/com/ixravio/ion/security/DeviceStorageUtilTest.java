package com.ixravio.ion.security;

import static com.ixravio.ion.security.TenantTestSupport.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ionserver.IonServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageUtilTest {
    /**
     * The key of the tenant list in the device map, on disk and on the server.
     */
    private static final String TENANTS = "PROVISIONED_TENANT_STORE_KEY";
    private IonServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so no map from an earlier test remains.
        server = TenantTestSupport.startServer();
    }

    @After
    public void tearDown() {
        TenantTestSupport.stop(server);
    }

    private static ProvisionedTenant tenant(String id, boolean prod) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = id;
        tenant.prod = prod;
        return tenant;
    }

    /** J16: the map goes to disk whole and to its region's server with that region's tenants; discovery reads it back. */
    @Test
    public void savesTheDeviceMapAndReadsItBackPerRegion() throws Exception {
        // The save takes its region and prod flag from this workflow status.
        ProvisioningWorkflowStatus workflow = new ProvisioningWorkflowStatus(); // provisioning in prod region 1
        workflow.tenantCredential = new TenantCredential();
        workflow.tenantCredential.prod = true;
        workflow.tenantCredential.regionId = "1";
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(workflow);
        ProvisionedTenantStore.saveTenant(tenant("T1", true));
        // T1 is prod and T2 is not; only the prod tenant belongs to prod region 1.
        ProvisionedTenantStore.saveTenant(tenant("T2", false));

        AtomicReference<Boolean> saved = new AtomicReference<>();
        DeviceStorageUtil.getInstance().save(saved::set, true);
        assertTrue(await(saved::get));
        String onServer = server.deviceMap(DeviceStorageUtil.getDeviceId()).get(TENANTS);
        // The server copy holds only that region's tenants, while the disk copy holds all of them.
        assertTrue(onServer, onServer.contains("T1") && !onServer.contains("T2"));
        String onDisk = DeviceStorageFileUtil.readDeviceStorageFile().get(TENANTS);
        assertTrue(onDisk, onDisk.contains("T1") && onDisk.contains("T2"));

        DeviceStorageFileUtil.getDeviceStorageFile().delete(); // the app data is cleared
        // Deleting the file and replacing the in-memory map both stand for cleared app data;
        // either one alone would leave a copy to read.
        DeviceStorageUtil.deviceMap = new DeviceStorageMap();
        assertTrue(ProvisionedTenantStore.getTenants().isEmpty());
        AtomicReference<Boolean> discovered = new AtomicReference<>();
        DeviceStorageUtil.getInstance().discover(discovered::set, true);
        assertTrue(await(discovered::get));
        assertEquals(1, ProvisionedTenantStore.getTenants().size());
        assertEquals("T1", ProvisionedTenantStore.getTenants().get(0).tenantId);
        // Discovery clears its running flag when done.
        assertFalse(DeviceStorageUtil.discoveryRunning);
    }

    /** J16: at the start a map file cut short by an interrupted write reads as none, and discovery rebuilds it from a region whose "possible" flag is a JSON null. */
    @Test
    public void theStartRebuildsAMapCutShortOnDisk() throws Exception {
        DeviceStorageMap onServer = new DeviceStorageMap();
        onServer.putObject(TENANTS, List.of(tenant("T1", true)));
        // The string "null" is the JSON null for this flag, which discovery has to tolerate.
        onServer.put("IS_POSSIBLE_KEY", "null");
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "devices/" + DeviceStorageUtil.getDeviceId() + "/items/DEVICE_STORAGE"))
                .PUT(HttpRequest.BodyPublishers.ofString(new Gson().toJson(onServer))).build(), HttpResponse.BodyHandlers.discarding());
        // The file ends inside a string, as an interrupted write leaves it, so it cannot be
        // parsed.
        FileUtils.writeStringToFile(DeviceStorageFileUtil.getDeviceStorageFile(), "{\"" + TENANTS + "\":\"[{\\\"tenantId", UTF_8);

        DeviceStorageUtil.getInstance().initialize(null); // as the first screen of the start does
        // Once discovery has rebuilt the map, the start opens the home screen again.
        assertNotNull(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())); // the home screen again
        assertEquals("T1", ProvisionedTenantStore.getTenants().get(0).tenantId);
    }
}
