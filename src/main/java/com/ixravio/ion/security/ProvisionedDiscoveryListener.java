/*
 * Handles the reply to one region's device storage discovery request and adds what it learns to a
 * DiscoveryCountDownLatch that every region's listener shares. Each reply records a result for its
 * region: TRUE for a reply with or without content, FALSE on error. Each finished request counts
 * the latch down. A reply with a map also stores this region's provisioned tenants, its
 * certificate serial and whether the possible flag was set. Writes to the latch's maps and flag
 * are made while holding the latch's lock.
 */
package com.ixravio.ion.security;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ProvisionedDiscoveryListener extends CernResponseListenerImpl<CernResponse<DeviceStorageMap>> {

    /**
     * Shared with every other region's listener from the same discovery pass.
     */
    public final DeviceStorageUtil.DiscoveryCountDownLatch latch;
    public final RegionUtil.EnvRegionItem regionItem;
    
    public ProvisionedDiscoveryListener(final DeviceStorageUtil owner,
                                        final DeviceStorageUtil.DiscoveryCountDownLatch latch,
                                        final RegionUtil.EnvRegionItem regionItem) {
        this.latch = latch;
        this.regionItem = regionItem;
    }
    
    @Override
    public void onResponse(CernResponse<DeviceStorageMap> response) {
        Logger.d2("DeviceStorageUtil", "Provisioned Discovery Inquiry succeeded");
        DeviceStorageMap data = response.data;

        if (data != null) {
            // Recorded as TRUE before the map is parsed, just as when data is null, so the region
            // counts as reached whatever the map holds.
            latch.recordResult(regionItem, Boolean.TRUE);
            
            final List<ProvisionedTenant> provisionedTenants =
                    ProvisionedTenantStore.loadFromServiceWithMap(data);
            // Keep only the tenants belonging to this region item
            synchronized (latch) {
                // A tenant is kept only if it is non-null, has the same production flag and has a
                // region id equal ignoring case. For example, a prod item with region "eu" keeps a
                // prod tenant with "EU" but not a non-prod one.
                final List<ProvisionedTenant> regionTenants = new ArrayList<>();
                for (ProvisionedTenant tenant : provisionedTenants) {
                    if (tenant != null && tenant.prod == regionItem.prod
                            && tenant.regionId.equalsIgnoreCase(regionItem.regionId)) {
                        regionTenants.add(tenant);
                    }
                }
                latch.tenantsByRegion.put(regionItem, regionTenants);
            }
            
            final String certSerial =
                    CertUtil.getSerialNumberFromStorageMap(regionItem.prod, regionItem.regionId, data);
            
            synchronized (latch) {
                // Keys join an environment prefix and the region id, so a prod item with region
                // "eu" is stored under PROD_eu and a non-prod one under NON_PROD_eu.
                latch.certSerialsByKey.put(
                        (regionItem.prod ? "PROD_" : "NON_PROD_") + regionItem.regionId, certSerial);
            }
            
            if(data.containsKey("IS_POSSIBLE_KEY")){
                //Handle situation where json parse fails
                final String possibleFlagJson = data.get("IS_POSSIBLE_KEY");
                final Type possibleType = new BooleanTypeToken(this).getType();
                boolean isPossible = false;
                try{
                    if(possibleFlagJson != null) {
                        // Only a value that parses to Boolean TRUE counts. A null value, a parsed
                        // false or null, or malformed JSON caught below all leave isPossible
                        // false.
                        isPossible = Boolean.TRUE.equals(
                                GsonInstrumentation.fromJson(
                                        new Gson(), possibleFlagJson, possibleType
                                ));
                    }
                }catch (JsonSyntaxException e){
                    Logger.d2("DeviceStorageUtil",
                            "Device Map discovery json error for key " +
                                    "IS_POSSIBLE_KEY" +
                                    e.getMessage()
                    );
                }
                synchronized (latch) {
                    // The value is ORed in, so once any region reports true the flag stays true
                    // for the whole pass.
                    latch.mustSetPossible = latch.mustSetPossible || isPossible;
                }
            }
        } else {
            latch.recordResult(regionItem, Boolean.TRUE);
        }
    }

    @Override
    public void onNoContent(CernResponse<DeviceStorageMap> response) {
        Logger.i("DeviceStorageUtil", "Provisioned Discovery Inquiry succeeded, but has no content");
        latch.recordResult(regionItem, Boolean.TRUE);
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.log(Log.ERROR, "DeviceStorageUtil", "Provisioned Discovery Inquiry failed", error);
        latch.recordResult(regionItem, Boolean.FALSE);
    }
    
    @Override
    public void onRequestFinished() {
        // Counts down once per finished request, whether the reply succeeded or not.
        latch.countDown();
    }
}
