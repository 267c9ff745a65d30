/*
 * Handles the reply to one device storage map request, loads the map into DeviceStorageUtil for
 * the stored production flag and region, and then tells an optional listener whether the request
 * succeeded. A full or empty reply goes through DeviceStorageUtil.initFromMap. A failure falls
 * back to the map saved in the device storage file. When the request finishes, the refreshPending
 * flag that DeviceStorageDiscoveryThread raises is cleared.
 */
package com.ixravio.ion.security;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

public final class DeviceMapRefreshListener extends CernResponseListenerImpl<CernResponse<DeviceStorageMap>> {

    public final boolean isProduction;
    public final String regionId;
    public final DeviceStorageUtil.DeviceStorageListener listener;

    public DeviceMapRefreshListener(final boolean isProduction,
                                    final String regionId,
                                    DeviceStorageUtil.DeviceStorageListener listener) {
        this.isProduction = isProduction;
        this.regionId = regionId;
        this.listener = listener;
    }

    @Override
    public void onResponse(CernResponse<DeviceStorageMap> response) {
        final DeviceStorageMap data = response.data;
        Logger.d2("DeviceStorageUtil",
                "Device KeyValue Inquiry succeeded.  Device Info retrieved: " +
                        DeviceStorageUtil.describeMap(data));
        DeviceStorageUtil.initFromMap(data, isProduction, regionId);
        if(listener !=null)
            listener.onComplete(true);
    }

    @Override
    public void onNoContent(CernResponse<DeviceStorageMap> response) {
        Logger.i("DeviceStorageUtil",
                "Device KeyValue Inquiry succeeded, but has no content");
        // An empty reply still initializes from an empty map, so the state for this region is
        // rebuilt and the listener hears success.
        DeviceStorageUtil.initFromMap(new DeviceStorageMap(), isProduction, regionId);
        if(listener!=null)
            listener.onComplete(true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.log(Log.ERROR, "DeviceStorageUtil", "Device KeyValue Inquiry failed", error);
        // This path sets deviceMap directly without initFromMap, and uses an empty map when no
        // file copy is read, so deviceMap is not left null here.
        DeviceStorageUtil.deviceMap = DeviceStorageFileUtil.readDeviceStorageFile();
        if (DeviceStorageUtil.deviceMap == null) {
            DeviceStorageUtil.deviceMap = new DeviceStorageMap();
        }
        if(listener !=null)
            listener.onComplete(false);
    }

    @Override
    public void onRequestFinished() {
        DeviceStorageUtil.refreshPending = false;
    }
}
