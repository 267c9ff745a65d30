/*
 * Builds and queues one device storage inquiry for each environment and region item on a separate
 * thread, so the caller is not blocked. Each request reports to its own
 * ProvisionedDiscoveryListener, and all of them share one DiscoveryCountDownLatch that collects
 * their results.
 */
package com.ixravio.ion.security;

import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;

/**
 * A worker thread to carry out the discovery logic without interrupting the client's thread.
 */
public class DeviceStorageDiscoveryThread extends Thread {
    public final DeviceStorageUtil owner;
    public final RegionUtil.EnvRegionItem[] regionItems;
    public final DeviceStorageUtil.DiscoveryCountDownLatch latch;

    public DeviceStorageDiscoveryThread(final DeviceStorageUtil owner,
                                        final RegionUtil.EnvRegionItem[] regionItems,
                                        final DeviceStorageUtil.DiscoveryCountDownLatch latch) {
        super();
        this.owner = owner;
        this.regionItems = regionItems;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Raised before any request is queued; run returns as soon as the requests are enqueued,
        // without waiting for replies.
        DeviceStorageUtil.refreshPending = true;
            for(RegionUtil.EnvRegionItem item : regionItems) {
                DeviceStorageUtil.RetrieveMapJsonRequest request;
                // encodedPath replaces any path in the region URL, so the result is the region
                // host followed by /devices/<device id>/items/DEVICE_STORAGE.
                request = new DeviceStorageUtil.RetrieveMapJsonRequest(
                        "Device KeyValue Inquiry",
                        Request.Method.GET,
                        Uri.parse(IonSecurityRequestHelper.getRegionUrl(
                                item.prod, item.regionId)).buildUpon()
                                .encodedPath("/devices")
                                .appendPath(DeviceStorageUtil.getDeviceId())
                                .appendPath("items")
                                .appendPath("DEVICE_STORAGE")
                                .build().toString(),
                        new ProvisionedDiscoveryListener(owner, latch, item),
                        null,
                        DeviceStorageMap.class,
                        IonApplication.instance,
                        false);
                // Caching is turned off so each discovery reads the current map from the server
                // instead of a stored Volley response.
                request.setShouldCache(false);
                IonApplication.instance.getRequestQueue()
                        .add(request);
            }
    }
}
