/*
 * Keeps a device-wide key/value map whose values are JSON strings, mirrored to a local file and to
 * a per-region remote device storage item addressed by the Android device id. initialize reads the
 * file and calls discover. On a background thread, discover starts a discovery thread for the
 * supported regions and waits on a latch sized to their count for at most ten seconds.
 * applyDiscoveryResults then merges certificate serial hashes, provisioned tenants and the
 * SSO-possible flag into local state. Writes go through put and writeOut, which always rewrite the
 * local file; an upload sends only one region's slice by PUT, and mapDirty stays set until a PUT
 * succeeds. All state lives in static fields shared by every caller, and discoveryRunning and
 * refreshPending stop overlapping runs.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to the device storage API.
 */
@Instrumented
public class DeviceStorageUtil {

    private static final String TAG = "DeviceStorageUtil";

    /**
     * Device Storage keys for storage items.
     */
    private static final String PROVISIONED_TENANT_STORE_KEY = "PROVISIONED_TENANT_STORE_KEY";
    /**
     * Holds a JSON map from "PROD_" or "NON_PROD_" plus the region id to that region's certificate
     * serial hash, for example "NON_PROD_eu" for a non-production "eu" region.
     */
    private static final String CERT_SERIAL_NUMBERS_KEY = "CERT_SERIAL_NUMBERS_KEY";
    /**
     * Its value is stored as a JSON boolean string, so the text "true" is what turns SSO-possible
     * mode on.
     */
    private static final String IS_POSSIBLE_KEY = "IS_POSSIBLE_KEY";

    /**
     * Last path segment of the remote item, giving the URL path
     * /devices/{deviceId}/items/DEVICE_STORAGE for both GET and PUT.
     */
    private static final String DEVICE_STORAGE_ITEM_ID = "DEVICE_STORAGE";

    /**
     * Time limit in seconds for the discovery latch wait; when it passes, whatever results were
     * recorded so far are applied.
     */
    private static final long DISCOVERY_LATCH_MAX_WAIT_TIME = 10L;

    /**
     * Shared in-memory map for the whole process; it is replaced wholesale by file reads in
     * initialize and reloadDeviceMap, and by initFromMap.
     */
    public static DeviceStorageMap deviceMap = null;
    /**
     * Set by put and by a local-only writeOut, and cleared only when a PUT to the service succeeds
     * or returns no content, so save knows whether an upload is still owed.
     */
    public static boolean mapDirty = false;
    public static String deviceId;
    /**
     * Plain static flag, set by discover before it starts the worker thread and cleared by every
     * exit path of rebuildDiscoveryMapThroughDiscovery.
     */
    public static boolean discoveryRunning;
    /**
     * Set by refreshDataMap so a second refresh only gets onAlreadyInProgress; the only reset in
     * this class happens after a discovery that reaches applyDiscoveryResults.
     */
    public static boolean refreshPending;
    /**
     * Set by discover to whether no map was loaded, and read by the initialize listener to force
     * the home-screen check on that first completion.
     */
    public static boolean firstLoad = true;
    public static volatile DeviceStorageUtil instance;
    /**
     * Kept in a field rather than read inline, so isLegacyAndroid compares against this value.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * True for API level 29 and below; on those versions discover skips the remote lookup and
     * reports success straight away.
     */
    public static boolean isLegacyAndroid(){
        return sdkVersion <= Build.VERSION_CODES.Q;
    }

    /**
     * Folds a map supplied by the caller into local state in four steps: tenant upsert,
     * certificate hash, SSO flag, then the final file write.
     */
    public static void initFromMap(DeviceStorageMap initMap, boolean isProduction, String regionId) {
        // The caller's map becomes the live map itself when it is non-null, so the later writes to
        // CERT_SERIAL_NUMBERS_KEY land in it too.
        deviceMap = (initMap == null) ? new DeviceStorageMap() : initMap;

        // Integrate any incoming provisions.
        List<ProvisionedTenant> incomingProvisions = ProvisionedTenantStore.loadFromServiceWithMap(initMap);
        // We wrap the whole upsert transaction in a single synchronized block so that the list remains
        // consistent, thread-safe, and only has one writer at a time.
        synchronized (ProvisionedTenantStore.class) {
            // Tenants are upserted one at a time, and the store is reloaded and persisted on each
            // pass, so each tenant is saved before the next one is merged.
            for (ProvisionedTenant provisionedTenant : incomingProvisions) {
                // Ensure a tenantId exists before even calling for upsert.
                if (NullCheckUtils.isNullOrEmpty(provisionedTenant.tenantId)) {
                    // Throwing here leaves the synchronized block and the rest of the method, so
                    // later tenants, the certificate hash, the flag and the final file write are
                    // all skipped.
                    throw new IllegalStateException("tenantId can not be null!");
                }
                List<ProvisionedTenant> updatedTenants = ProvisionedTenantStore.loadTenants();
                // A tenant without a user is matched with a null globalId.
                String globalId = (provisionedTenant.user == null) ? null : provisionedTenant.user.globalId;
                ProvisionedTenant existingTenant =
                    ProvisionedTenantStore.findMatchingTenant(provisionedTenant.tenantId, provisionedTenant.idsp, globalId, updatedTenants);
                // A match on tenantId, idsp and globalId is removed first, so the incoming tenant
                // replaces it instead of appearing twice.
                if (existingTenant != null) {
                    // Completely replace the tenant if we have matching idsp and userId.
                    updatedTenants.remove(existingTenant);
                }
                updatedTenants.add(provisionedTenant);
                try {
                    // An I/O failure is only logged; the loop continues with the next tenant,
                    // which reloads the stored list and so starts over from whatever was last
                    // saved.
                    ProvisionedTenantStore.persistTenants(updatedTenants);
                } catch (IOException e) {
                    Logger.e2(ProvisionedTenantStore.logTag, "Exception caught during provision merge: " + e.getMessage());
                }
            }
        }

        // Grabbing service generated certificate serial number hash, if exists.
        String certSerialHash = CertUtil.getSerialNumberFromStorageMap(isProduction, regionId, initMap);
        // With no hash for this environment and region, the stored serial map is left as it is.
        if (certSerialHash != null) {
            Type certHashType = new TypeToken<HashMap<String, String>>() {}.getType();
            //Fetching device map and update with certHash
            HashMap<String, String> hashToPersist = (HashMap<String, String>) getInstance().get(
                    CERT_SERIAL_NUMBERS_KEY, certHashType);
            if (hashToPersist == null) {
                hashToPersist = new HashMap<>();
            }
            // For example, a production region "us" gives the key "PROD_us", so each environment
            // and region pair keeps one hash.
            String envRegion = ((isProduction)? "PROD_" : "NON_PROD_") + regionId;
            hashToPersist.put(envRegion, certSerialHash);
            // save=true makes put write only the local file and mark the map dirty; nothing is
            // sent to the service from here.
            getInstance().put(CERT_SERIAL_NUMBERS_KEY, hashToPersist, true);
        }

        // If the device storage map or the incoming map has a value for a key called "IS_POSSIBLE_KEY", we should call markSsoPossible().
        boolean possibleMode = false, mapPossibleMode = false;
        // The live map is checked first, and the caller's map is consulted only when the live map
        // does not already give true.
        if (deviceMap.containsKey(IS_POSSIBLE_KEY)) {
            Type type = new TypeToken<Boolean>() {
            }.getType();
            try {
                String json = deviceMap.get(IS_POSSIBLE_KEY);
                // A missing or non-true value counts as false; unparseable JSON is logged and also
                // leaves the flag false.
                possibleMode = (json != null) ? Boolean.TRUE.equals(GsonInstrumentation.fromJson(new Gson(), json, type)) : false;
            } catch (JsonSyntaxException e) {
                Logger.d2(TAG, "Device Map discovery json error for key " + IS_POSSIBLE_KEY + e.getMessage());
            }
        }

        if(possibleMode) {
            IonAuthnApplication.markSsoPossible();
        }else{
            // initMap is null-checked separately because the live map was replaced by an empty one
            // when it was null.
            if(initMap != null && initMap.containsKey(IS_POSSIBLE_KEY)){
                Type type = new TypeToken<Boolean>() {
                }.getType();
                try {
                    String json = initMap.get(IS_POSSIBLE_KEY);
                    mapPossibleMode = (json != null) ? Boolean.TRUE.equals(GsonInstrumentation.fromJson(new Gson(), json, type)) : false;
                } catch (JsonSyntaxException e) {
                    Logger.d2(TAG, "Device Map discovery json error for key " + IS_POSSIBLE_KEY + e.getMessage());
                }
            }
            if (mapPossibleMode) {
                IonAuthnApplication.markSsoPossible();
            }
        }

        // persist changes
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceMap);
    }

    /**
     * Gathers per-region discovery output alongside the countdown; it is constructed with one
     * count per region, so await returns early only once every count is down.
     */
    public static class DiscoveryCountDownLatch extends CountDownLatch {
        public final HashMap<RegionUtil.EnvRegionItem, List<ProvisionedTenant>> tenantsByRegion = new HashMap<>();
        public final HashMap<RegionUtil.EnvRegionItem, Boolean> resultsByRegion = new HashMap<>();
        public final HashMap<String, String> certSerialsByKey = new HashMap<>();
        /**
         * When true, applyDiscoveryResults stores IS_POSSIBLE_KEY as true unless it is already
         * true.
         */
        public boolean mustSetPossible = false;

        public DiscoveryCountDownLatch(int count) {
            super(count);
        }

        /**
         * Synchronized on the latch to match the snapshot taken in applyDiscoveryResults under the
         * same lock, so results recorded after a timeout do not clash with that copy.
         */
        public synchronized void recordResult(RegionUtil.EnvRegionItem key, Boolean success) {
            this.resultsByRegion.put(key, success);
        }
    }

    /**
     * Callbacks may arrive on the caller's thread, the discovery worker thread, or the request
     * queue's delivery thread, depending on which path finishes.
     */
    public interface DeviceStorageListener {
        void onComplete(boolean success);

        /**
         * Called when discovery is requested while a discovery is already running.
         */
        default void onAlreadyInProgress() {
        }
    }

    /**
     * User friendly representation of device storage map
     *
     * @param map - map to be dumped
     * @return dump of map
     */
    public static String describeMap(DeviceStorageMap map) {
        // A null map and an empty map both print as "EMPTY".
        if (map == null) return "EMPTY";
        String dump = "EMPTY";
        if (!map.isEmpty()) {
            // mask the cert serial hash values before dumping
            map = (DeviceStorageMap)map.clone();
            Type certHashType = new TypeToken<HashMap<String, String>>() {}.getType();
            // The certificate hashes are the only values masked; every other entry is printed as
            // stored.
            HashMap<String, String> certHashMap = (HashMap<String, String>) map.getObject(CERT_SERIAL_NUMBERS_KEY, certHashType);
            if (certHashMap != null && !certHashMap.isEmpty()) {
                for (Map.Entry<String, String> entry : certHashMap.entrySet()) {
                    // Each hash keeps its first four characters, so "abcdef123" is logged as
                    // "abcd*****"; replacing values under existing keys does not change the map's
                    // structure while it is iterated.
                    certHashMap.put(entry.getKey(), entry.getValue().substring(0, 4) + "*****");
                }
            }
            // The masked copy is written into the map returned by clone() before that map is
            // turned into text.
            map.putObject(CERT_SERIAL_NUMBERS_KEY, certHashMap);
            dump = map.toString();
        }
        return dump;
    }

    /**
     * Return the device id, reading it from the secure settings on first use.
     *
     * @return deviceId
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Logger.d2(TAG, "getDeviceId");
        // ANDROID_ID is read once and cached in the static field for later calls.
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(IonApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static DeviceStorageUtil getInstance() {
        // Created lazily on first use; instance methods such as get and put synchronize on this
        // object.
        if (instance == null) {
            instance = new DeviceStorageUtil();
        }

        return instance;
    }

    @Instrumented
    public static class RetrieveMapJsonRequest extends IonJsonRequest<DeviceStorageMap> {
        /**
         * Chooses between handing every error to the listener and treating a 404 as an empty
         * result; refreshDataMap passes false.
         */
        public final boolean passErrorsThrough;

        public RetrieveMapJsonRequest(String requestName, int method, String url, CernResponseListener<CernResponse<DeviceStorageMap>> responseListener, byte[] requestBody, Class<DeviceStorageMap> responseClass, Context context, boolean passErrorsThrough) {
            super(requestName, method, url, responseListener, null, responseClass, context);
            this.passErrorsThrough = passErrorsThrough;
        }

        @Override
        public void deliverError(VolleyError error) {
            // In relay mode only onErrorResponse is called, with no finished callback, and the
            // base class delivery is skipped.
            if (passErrorsThrough) {
                // Just relay the error.
                this.cernResponseListener.onErrorResponse(error);
                return;
            } else {
                // Special case the "don't worry, no content is not an error" condition.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND && this.cernResponseListener != null) {
                    // The service answers 404 when the device has no stored item, and that is
                    // reported as onNoContent followed by onRequestFinished.
                    this.cernResponseListener.onNoContent(null);
                    this.cernResponseListener.onRequestFinished();
                    return;
                }
            }
            // Every other error, and any error when no listener is set, goes to the base handling.
            super.deliverError(error);
        }

        @Override
        public DeviceStorageMap parseResponseBody(NetworkResponse response) throws VolleyError {
            DeviceStorageMap localDataMap = null;
            try {
                Gson gson = new Gson();
                String inner = null;
                // Try to convert to a general hash map
                Type outerDsType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // The body is decoded with the charset from the response headers and read as an
                // object whose values are all strings.
                HashMap<String, String> dataMap = GsonInstrumentation.fromJson(gson, new InputStreamReader(new ByteArrayInputStream(response.data),
                        HttpHeaderParser.parseCharset(response.headers)), outerDsType);

                if (dataMap != null) {
                    // The stored map arrives as a JSON string inside "value", for example
                    // {"value":"{\"IS_POSSIBLE_KEY\":\"true\"}"}.
                    inner = dataMap.get("value");
                }
                // A body without "value" gives a null map rather than an empty one.
                if (inner != null) {
                    // Now, pull out the 'value' attribute and turn it into a hash
                    Type innerDsType = new TypeToken<LinkedTreeMap<String, String>>() {
                    }.getType();
                    // The inner string is parsed a second time; each of its values is itself a
                    // JSON string that callers later decode with getObject.
                    LinkedTreeMap<String, String> intermediateDataMap = GsonInstrumentation.fromJson(gson, inner, innerDsType);
                    DeviceStorageMap parsedMap = new DeviceStorageMap();
                    if (intermediateDataMap != null) {
                        intermediateDataMap.forEach((key, value) -> parsedMap.put(key.toString(), value));
                    }
                    localDataMap = parsedMap;
                }
            } catch (JsonSyntaxException | UnsupportedEncodingException e) {
                // An unreadable body yields no map.
            }
            // Null means either no "value" field or a body that could not be parsed.
            return localDataMap;
        }
    }

    /**
     * Get the data stored in the Device Storage Map (JSON).
     *
     * @param key the map key
     * @param type type of value
     * @return value
     */
    public synchronized <T> T get(String key, Type type) {
        // Synchronized on the instance, so reads do not interleave with put, which locks the same
        // object.
        return getFromMap(key, type, deviceMap);
    }

    public <T> T getFromMap(String key, Type type, DeviceStorageMap ds) {
        try {
            // Returns null for a null map; a value that fails to parse is logged and also returns
            // null.
            return ds != null ? (T) ds.getObject(key, type) : null;
        } catch (JsonSyntaxException e) {
            Logger.d2(TAG, "Device Storage json error for key " + key + e.getMessage());
            return null;
        }
    }


    /**
     * Initialize the device map from the local file and remote.
     */
    public void initialize(IonActivity ctx) {
        Logger.d2(TAG, "Initialize device storage");
        // Read in the stored device storage map
        deviceMap = DeviceStorageFileUtil.readDeviceStorageFile();

        Logger.d2(TAG, "Device map initialized from local cache: " + describeMap(deviceMap));
        // Forced discovery runs even when the file held no map.
        discover(new DeviceStorageListener() {
            @Override
            public void onComplete(boolean discovered) {
                Logger.d2(TAG, "Initialization of device storage completed.");
                // Acts only when discovery changed something or on the first load, and clears
                // firstLoad so a later unchanged run does nothing here.
                if(discovered || firstLoad) {
                    firstLoad = false;
                    // A logged-in user whose tenant is still in the provisioned store keeps the
                    // current screen; any other case falls through to the home screen.
                    boolean loggedIn = IonAuthnApplication.isSessionActive();
                    if(loggedIn){
                        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
                        ProvisionedTenant provisionedTenant = null;
                        if(tenant != null){
                            String globalId = null;
                            if(tenant.user != null){
                                globalId = tenant.user.globalId;
                            }
                            // Looks the session tenant up again in the store, because discovery
                            // may have replaced or removed it.
                            provisionedTenant = ProvisionedTenantStore.findTenant(tenant.tenantId, tenant.idsp, globalId);
                        }
                        // Logged in with a tenant that is still provisioned: nothing to restart.
                        if (provisionedTenant != null) {
                            return;
                        }
                    }

                    Logger.d2(TAG,"Logged in state differences found for deviceStorage "
                            + "map, or first initialization.  Logged In = " + loggedIn);

                    Context context = IonApplication.instance.getApplicationContext();

                    // Launched from the application context, since the callback may run on the
                    // discovery thread with no activity at hand.
                    IonAuthnHelper.launchHomeScreen(context, false);
                }
            }

            @Override
            public void onAlreadyInProgress() {
                Logger.i(TAG, "initializeDeviceStorageMapFromLocalAndDiscover was called but it was already in progress");
            }
        }, Boolean.TRUE);
    }

    /**
     * Re-read the device map from the local file.
     */
    public void reloadDeviceMap() {
        // Replaces the live map with the file contents and discards any in-memory changes not yet
        // written.
        deviceMap = DeviceStorageFileUtil.readDeviceStorageFile();
    }

    /**
     * Retrieve the device map of one region from the service and merge it into the local one.
     */
    public void refreshDataMap(boolean isProduction, String regionId, DeviceStorageListener listener) {
        // Only one refresh may be outstanding; a duplicate call gets onAlreadyInProgress and sends
        // nothing.
        if (refreshPending) {
            listener.onAlreadyInProgress();
            return;
        }
        refreshPending = true;
        // encodedPath replaces any path on the region base URL, so the request always targets
        // /devices/{deviceId}/items/DEVICE_STORAGE on that host.
        RetrieveMapJsonRequest request = new RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET,
                Uri.parse(IonSecurityRequestHelper.getRegionUrl(isProduction, regionId)).buildUpon()
                        .encodedPath("/devices").appendPath(getDeviceId()).appendPath("items")
                        .appendPath(DEVICE_STORAGE_ITEM_ID).build().toString(),
                new DeviceMapRefreshListener(isProduction, regionId, listener), null, DeviceStorageMap.class,
                IonApplication.instance, false);
        // Caching is off so each refresh reads the current remote item rather than a stored
        // response.
        request.setShouldCache(false);
        IonApplication.instance.getRequestQueue().add(request);
    }

    /**
     * update from discovery method and trigger notifications to any listener
     * @param listener
     * @param forceDiscover
     */
    public void discover(final DeviceStorageListener listener, final Boolean forceDiscover) {
        Logger.d2(TAG, "Discovering device map");
        // On legacy versions nothing is fetched and the listener hears success on the caller's
        // thread, with firstLoad and discoveryRunning left untouched.
        if(isLegacyAndroid()){
            if (listener != null) {
                listener.onComplete(true);
            }
            return;
        }
        // A run already in progress turns this call into onAlreadyInProgress; the flag is a plain
        // static, so the check is not atomic between threads.
        if (discoveryRunning) {
            if (listener != null) {
                listener.onAlreadyInProgress();
            }
            return;
        }
        // firstLoad is true only when no map has been loaded yet.
        firstLoad = (deviceMap == null);
        discoveryRunning = true;
        // The latch wait below blocks for up to ten seconds, so the work runs on its own thread
        // instead of the caller's.
        new Thread() {
            @Override
            public void run() {
                rebuildDiscoveryMapThroughDiscovery(listener, forceDiscover);
            }
        }.start();
    }

    private void rebuildDiscoveryMapThroughDiscovery(final DeviceStorageListener listener,
                                                     final Boolean forceDiscover) {
        Logger.d2(TAG,"rebuildDiscoveryMapThroughDiscovery");
        // Without a map and without forcing, discovery is skipped and reported as not discovered.
        if (deviceMap == null && !forceDiscover) {
            discoveryRunning = false;
            firstLoad = false;
            if (listener != null) {
                listener.onComplete(false);
            }
            return;
        }

        // The latch count equals the number of supported regions.
        List<RegionUtil.EnvRegionItem> envRegionItems = RegionUtil.loadSupportedRegions();
        final RegionUtil.EnvRegionItem[] eris = envRegionItems.toArray(new RegionUtil.EnvRegionItem[envRegionItems.size()]);
        // With zero regions there is nothing to discover, and the result is false.
        if (eris.length > 0) {
            discoveryRunning = true;
            DiscoveryCountDownLatch latch = new DiscoveryCountDownLatch(eris.length);

            // ASYNC discovery call kickoff.
            new DeviceStorageDiscoveryThread(this, eris, latch).start();
            // Now we wait for the discovery thread to finish with a timeout.
            try {
                // The wait ends either when the count reaches zero or when the ten-second limit
                // passes; both paths go on to apply the results recorded so far.
                latch.await(DISCOVERY_LATCH_MAX_WAIT_TIME, TimeUnit.SECONDS);
                Logger.d2(TAG, "rebuildDiscoveryMapThroughDiscovery completed by "
                        + (latch.getCount() == 0 ? "triggering latch" : "hitting timeout"));
                // Flags are cleared only after the results are applied, so a new discover or
                // refresh cannot start while the merge is running.
                boolean discovered = applyDiscoveryResults(latch);
                discoveryRunning = false;
                refreshPending = false;
                if (discovered) {
                    Logger.d2(TAG, "Discovery updated the device map to: " + describeMap(deviceMap));
                }
                if (listener != null) {
                    listener.onComplete(discovered);
                }
            } catch (InterruptedException e) {
                // An interrupted wait applies nothing and reports false.
                Logger.e2(TAG, "Provisioned Device Inquiry failed");
                discoveryRunning = false;
                firstLoad = false;
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        } else {
            discoveryRunning = false;
            if (listener != null) {
                listener.onComplete(false);
            }
        }
    }

    /**
     * A null value removes the key, so a region with nothing to send leaves no entry at all.
     */
    public void putInto(String key, Object value, DeviceStorageMap destMap) {
        try {
            if (value == null) {
                destMap.remove(key);
            } else {
                Gson gson = new Gson();
                // The value is stored as its JSON text, the same form getObject parses back.
                String jsonRep = GsonInstrumentation.toJson(gson, value);
                destMap.put(key, jsonRep);
            }
        } catch (JsonSyntaxException e) {
            Logger.d2(TAG, "Device Storage json error for key " + key + e.getMessage());
        }
    }

    /**
     * Synchronized on the instance and shares its lock with get and save.
     */
    public void put(String key, Object value, boolean save) {
        synchronized (this) {
            // Writing before any load creates an empty map rather than failing.
            if (deviceMap == null) deviceMap = new DeviceStorageMap();
            try {

                deviceMap.putObject(key, value);
                // Marked dirty before writeOut; a local-only write keeps it dirty so a later save
                // will upload.
                mapDirty = true;
                // save=true sends nothing to the service and only rewrites the local file;
                // save=false also attempts the regional PUT.
                writeOut(null, false, !save);
            } catch (JsonSyntaxException e) {
                Logger.d2(TAG, "Device Storage json error for key " + key + e.getMessage());
            }
        }
    }

    /**
     * Returns true when any region's certificate hash, tenant list or the SSO flag changed.
     */
    public boolean applyDiscoveryResults(DiscoveryCountDownLatch tracker) {
        boolean discovered = false;
        HashMap<RegionUtil.EnvRegionItem, Boolean> resultsByItem;
        synchronized (tracker) { // a region answering after the timeout still records its result
            // Only the results are copied under the latch lock; the tenant and certificate maps
            // are read directly.
            resultsByItem = new HashMap<>(tracker.resultsByRegion);
        }
        for (RegionUtil.EnvRegionItem everyEri : resultsByItem.keySet()) {
            // Only regions recorded as successful are merged; a region with no recorded result is
            // missing from the copy and is skipped.
            if (resultsByItem.get(everyEri)) {
                // This is a successful discovery result. Now check for any updates to store.
                // Check the cert serial number and simply write it out.
                String certHashKey = (everyEri.prod ? "PROD_" : "NON_PROD_") + everyEri.regionId;
                // Hashes count as unchanged only when both are null or both are equal; for
                // example, an old "abc" and a new "abd" rewrite the entry, and a new null over an
                // old value stores null.
                String updatedEntry = tracker.certSerialsByKey.get(certHashKey);
                HashMap<String, String> existingEntries = CertUtil.getSerialNumberEntry(everyEri.prod, everyEri.regionId);
                String existingEntry = existingEntries.get(certHashKey);
                if (!(existingEntry != null && updatedEntry != null && existingEntry.equals(updatedEntry)
                    || existingEntry == null && updatedEntry == null)) {
                    // If there are not two old/new hashes that match OR if there are not two old/new hashes that are null...
                    // then mark dirty and set the cert entry.
                    existingEntries.put(certHashKey, updatedEntry);
                    // Writes the local file only, because put is called with save=true.
                    put(CERT_SERIAL_NUMBERS_KEY, existingEntries, true);
                    discovered = true;
                }
                // Now check for provisioned tenant updates.
                List<ProvisionedTenant> updatedTenants = tracker.tenantsByRegion.get(everyEri);
                // Lists count as equal when they have the same size and the new list contains
                // every current tenant, so equality depends on ProvisionedTenant.equals.
                List<ProvisionedTenant> currentTenants = ProvisionedTenantStore.getTenantsForRegion(everyEri.prod, everyEri.regionId);
                boolean allEqual;
                // A missing list on either side counts as equal to an empty list on the other.
                if (updatedTenants == null) {
                    allEqual = (currentTenants == null || currentTenants.isEmpty());
                } else if (currentTenants == null) {
                    allEqual = updatedTenants.isEmpty();
                } else {
                    allEqual = (updatedTenants.size() == currentTenants.size() && updatedTenants.containsAll(currentTenants));
                }
                if (!allEqual) {
                    // Updates are required. We *could* be more clever about this. We really should do a match up and upsert each individual tenant.
                    // But it's safe, easy and almost as performant to just replace all the tenants for the region with the newly discovered ones.
                    List<ProvisionedTenant> existingTenants = ProvisionedTenantStore.getTenants();
                    ArrayList<ProvisionedTenant> recalculatedTenants = new ArrayList<ProvisionedTenant>();
                    // Firstly, gather up all tenants that are NOT part of the region we're replacing.
                    for (ProvisionedTenant existingTenant : existingTenants) {
                        // Keeps tenants from every other environment or region; for example, with
                        // stored [A(prod,us), B(non-prod,eu)] and discovered [C] for (prod,us),
                        // the result is [B, C].
                        if (!(existingTenant.prod == everyEri.prod && existingTenant.regionId.equals(everyEri.regionId))) {
                            recalculatedTenants.add(existingTenant);
                        }
                    }
                    // And then include all the newly discovered tenants in this region.
                    if (updatedTenants != null) {
                        // A region with no discovered list loses all its stored tenants.
                        recalculatedTenants.addAll(updatedTenants);
                    }
                    // Persist the new list
                    try {
                        ProvisionedTenantStore.persistTenants(recalculatedTenants);
                    } catch (IOException e) {
                        Logger.e2(ProvisionedTenantStore.logTag, "Exception caught during replacing provisions for region " + e.getMessage());
                    }
                    discovered = true;
                }
                // Ensure that the device map marks itself as possible, if needed.
                boolean previouslySetPossible;
                Type type = new TypeToken<Boolean>() {
                }.getType();
                // A missing stored flag counts as false.
                Boolean storedValue = (Boolean) getInstance().get(IS_POSSIBLE_KEY, type);
                previouslySetPossible = (storedValue != null) ? storedValue : false;
                // Checked once per successful region, but after the first write the stored value
                // is true, so the flag is written at most once per call.
                if (!previouslySetPossible && tracker.mustSetPossible) {
                    getInstance().put(IS_POSSIBLE_KEY, true, true);
                    discovered = true;
                }
            }
        }
        return discovered;
    }

    /**
     * saveTenant chooses where writeOut takes the region from: the provisioning workflow
     * credential when true, the session tenant when false.
     */
    public synchronized void save(final DeviceStorageListener listener, final boolean saveTenant) {
        // Uploads only when something is unsent; otherwise the listener hears success and nothing
        // is written.
        if (mapDirty) {
            // Write it out
            writeOut(listener, saveTenant, true);
        } else {
            // Nothing dirty to save
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /**
     * The local file is always written first; sendToService decides whether the regional slice is
     * also PUT to the service.
     */
    public final void writeOut(final DeviceStorageListener listener, boolean postRegionForCurrentTenant, boolean sendToService) {
        Logger.d2(TAG, "Writing out device map. Local map being saved: " + describeMap(deviceMap));

        DeviceStorageFileUtil.writeDeviceStorageFile(deviceMap);

        // A local-only write marks the map dirty so a later save uploads it.
        if (sendToService) {
            String region = null;
            boolean knownProd = true;
            // The region comes from the provisioning workflow's tenant credential here, and from
            // the session's provisioned tenant in the other branch; knownProd stays true when
            // neither is available.
            if (postRegionForCurrentTenant) {
                TenantCredential tc = IonAuthnSessionUtils.getProvisioningWorkflowStatus().tenantCredential;
                if (tc != null) {
                    region = tc.regionId;
                    knownProd = tc.prod;
                }
            } else {
                // We're supposed to post the region of the current tenant
                ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
                // With no provisioned tenant in the session, region stays null and the listener
                // hears failure.
                if (provisionedTenant != null) {
                    region = provisionedTenant.regionId;
                    knownProd = provisionedTenant.prod;
                }
            }
            // The service receives only this region's slice, never the full local map.
            if (region != null) {
                DeviceStorageMap regionDs = new DeviceStorageMap();
                // A null tenant list or serial entry from these lookups removes that key from the
                // slice instead of sending null.
                putInto(PROVISIONED_TENANT_STORE_KEY, ProvisionedTenantStore.getTenantsForRegion(knownProd, region), regionDs);
                putInto(CERT_SERIAL_NUMBERS_KEY, CertUtil.getSerialNumberEntry(knownProd, region), regionDs);
                // Always add the "is possible" mode flag, if it is set
                if (deviceMap.containsKey(IS_POSSIBLE_KEY)) {
                    // The flag is copied as its stored JSON text, without decoding it again.
                    regionDs.put(IS_POSSIBLE_KEY, deviceMap.get(IS_POSSIBLE_KEY));
                }
                Logger.d2(TAG, "Writing regional device map: " + describeMap(regionDs));

                // A provisioning post goes out even without a session; otherwise an active session
                // is required.
                if (postRegionForCurrentTenant || IonAuthnApplication.isSessionActive()) {
                    String regionUrl = IonSecurityRequestHelper.getRegionUrl(knownProd, region);
                    // Same URL shape as refreshDataMap, so the PUT replaces the item that the GET
                    // reads.
                    String requestUrl = Uri.parse(regionUrl).buildUpon()
                            .encodedPath("/devices")
                            .appendPath(getDeviceId())
                            .appendPath("items")
                            .appendPath(DEVICE_STORAGE_ITEM_ID).build().toString();
                    CernRequest putReq = new IonJsonRequest<JsonObject>("Device KeyValue Put", Request.Method.PUT, requestUrl,
                        new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                            @Override
                            public void onResponse(CernResponse<JsonObject> response) {
                                Logger.d2(TAG, "onResponse() of set device storage");
                                // Only a successful or empty response clears the dirty flag, so a
                                // failed PUT leaves the next save to retry.
                                mapDirty = false;
                                if (listener != null) { // Give feedback to the listeners of our successful async update
                                    listener.onComplete(true);
                                }
                            }

                            @Override
                            public void onNoContent(CernResponse<JsonObject> response) {
                                Logger.d2(TAG, "onResponse() of set device storage");
                                mapDirty = false;
                                if (listener != null) { // Give feedback to the listeners of our successful async update
                                    listener.onComplete(true);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.w(TAG, "onErrorResponse() of set device storage");
                                // The dirty flag is left set, and the listener hears failure.
                                if (listener != null) { // Give failure feedback to listeners of our async update
                                    listener.onComplete(false);
                                }
                            }
                        },
                        GsonInstrumentation.toJson(new Gson(), regionDs).getBytes(Charsets.UTF_8), JsonObject.class, IonApplication.instance);
                    // The body is the regional map serialized as UTF-8 JSON.
                    putReq.addHeader("Accept", "application/json");
                    putReq.addHeader("Content-Type", "application/json");
                    IonApplication.instance.getRequestQueue().add(putReq);
                } else {
                    // Reports success without uploading and without clearing mapDirty, so the data
                    // is still sent on a later save.
                    if (listener != null) { // We were unable to post due to no active session, but we acknowledge success to listeners
                        listener.onComplete(true);
                    }
                }
            } else if (listener != null) {
                // Without a region nothing is sent, and the listener hears failure; mapDirty is
                // left as it was.
                listener.onComplete(false);
            }
        } else {
            // Nothing was uploaded, so the map is marked as still owing an upload.
            mapDirty = true;
            if (listener != null){
                listener.onComplete(true);
            }
        }
    }
}
