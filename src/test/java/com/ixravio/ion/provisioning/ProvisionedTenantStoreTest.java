package com.ixravio.ion.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisionedTenantStoreTest {
    /**
     * A null globalId builds a shared badge, one without a user.
     */
    private static ProvisionedTenant tenant(String id, String idsp, String globalId, boolean prod, String region) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = id;
        tenant.idsp = idsp;
        tenant.prod = prod;
        tenant.regionId = region;
        if (globalId != null) {
            tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
            tenant.user.globalId = globalId;
            tenant.user.username = "user-" + globalId;
        }
        return tenant;
    }

    /** A badge is found by tenant, identity provider (default: the tenant) and user; a shared badge has no user. */
    @Test
    public void findsTheBadgeOfTenantIdentityProviderAndUser() {
        ProvisionedTenant shared = tenant("T1", null, null, true, "1");
        ProvisionedTenant ann = tenant("T1", "T1", "ann", true, "1");
        ProvisionedTenant viaIdp = tenant("T1", "IDP", "bo", true, "1");
        List<ProvisionedTenant> badges = List.of(shared, ann, viaIdp);

        // A query without an identity provider matches a badge whose idsp is null or equals the
        // tenant id.
        assertSame(shared, ProvisionedTenantStore.findMatchingTenant("T1", null, null, badges));
        assertSame(ann, ProvisionedTenantStore.findMatchingTenant("T1", null, "ann", badges));
        assertSame(viaIdp, ProvisionedTenantStore.findMatchingTenant("T1", "IDP", "bo", badges));
        // bo's badge is under IDP, so a query without an identity provider misses it. An unknown
        // tenant matches nothing.
        assertNull(ProvisionedTenantStore.findMatchingTenant("T1", null, "bo", badges));
        assertNull(ProvisionedTenantStore.findMatchingTenant("T2", null, null, badges));
    }

    /** Only badges of the environment whose region the build settings name are usable. */
    @Test
    public void keepsTheBadgesOfTheEnvironmentsConfiguredRegions() {
        ProvisionedTenant prod = tenant("T1", null, null, true, "1");
        ProvisionedTenant nonProd = tenant("T2", null, null, false, "1");
        ProvisionedTenant unknownRegion = tenant("T3", null, null, true, "9");
        List<ProvisionedTenant> badges = List.of(prod, nonProd, unknownRegion);

        // Region 9 has no configured URL, so T3 is dropped in both environments. The flag keeps
        // either prod or non-prod badges.
        assertEquals(List.of(prod), ProvisionedTenantStore.filterUsableTenants(badges, true));
        assertEquals(List.of(nonProd), ProvisionedTenantStore.filterUsableTenants(badges, false));
    }
}
