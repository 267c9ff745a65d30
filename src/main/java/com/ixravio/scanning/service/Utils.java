package com.ixravio.scanning.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;

import java.util.List;

/**
 *  Static class for sending data to the scanning service.
 */
@SuppressWarnings("WeakerAccess")
public final class Utils {

    public static final int MSG_AUDIOMANAGER_STREAM = 1;
    public static final int MSG_PASSTHROUGH_MSG = 0;

    public static final String DECODED_DATA = "decoded_data";

    public static final String ACTION_RESULT = "com.ixravio.scanning.service.RESULT";

    /**
     * Returns a single unambiguous scanning service to call by previously getting all scanning
     * services available and then verifying that the correct service is in the list,
     * and returning that correct service or returning null in the case that no acceptable
     * service is found.
     *
     * @param context The context to send the service request.
     * @param action The action that the service response to.
     * @param selfCall If the call is a self call from the scanning service to the scanning service
     *
     * @return An explicit intent that should point to at most one valid service or null.
     *         The selection defaults to choosing the service with the highest version.
     */
    public static Intent getSingleServiceIntent(final Context context,
                                                final String action,
                                                final boolean selfCall) {
        // A null or empty action returns null. The context is not checked and must be non-null.
        if (TextUtils.isEmpty(action)) {
            Logger.e2("Utils", "Context null or invalid action was provided");
            return null;
        }

        final PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolvedInfo = null;
        // Starting at 0 means that, outside self calls, a service whose version is 0 or missing
        // never wins. On equal versions the first one found is kept.
        int maxVersion = 0;

        // get all the installed services that furnish the same action
        if (packageManager != null) {
            final List<ResolveInfo> intentServices = packageManager.queryIntentServices(new Intent(action),
                                                                                        PackageManager.GET_META_DATA);
            for (final ResolveInfo intentServiceInfo : intentServices) {
                if (intentServiceInfo == null || intentServiceInfo.serviceInfo == null ||
                    intentServiceInfo.serviceInfo.packageName == null ||
                    intentServiceInfo.serviceInfo.name == null) {
                    continue;
                }

                // If the call is not a self call, enforce the signature check.
                if(!selfCall) {
                    // if the service is not signed properly, drop it
                    final int sigCheckResults = packageManager.checkSignatures(intentServiceInfo.serviceInfo.packageName, context.getPackageName());
                    if (sigCheckResults != PackageManager.SIGNATURE_MATCH) {
                        continue;
                    }
                }

                // A self call accepts only the service in the caller's own package.
                if(selfCall && !intentServiceInfo.serviceInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }

                // always select the package with the highest version
                // also always collect the version from the package
                // before comparing, ensure not null
                if (selfCall) {
                    // A self call takes the first match without comparing versions. The version is
                    // read only for the log line.
                    maxVersion = intentServiceInfo.serviceInfo.metaData.getInt("com.ixravio.scanning.service.VERSION");
                    resolvedInfo = intentServiceInfo;
                    break;
                } else if (intentServiceInfo.serviceInfo.metaData != null) {
                    // if this is valid and more than is already present set the new ideal and max version
                    final int version = intentServiceInfo.serviceInfo.metaData.getInt("com.ixravio.scanning.service.VERSION");
                    if (version > maxVersion) {
                        maxVersion = version;
                        resolvedInfo = intentServiceInfo;
                    }
                }
            }

            if (resolvedInfo != null) {
                Logger.d2("Utils", "Scanning service will launch version " + maxVersion +" from "
                                                            + "the app " + resolvedInfo.serviceInfo.packageName + " with "
                                                            + "self call = " + selfCall);
            }
        } else {
            Logger.e2("Utils", "Failed to find scanning service,  package manager is null");
        }

        // return an explicit intent for the selected service, or null if none was found
        Intent retVal = null;
        // An explicit component makes the intent reach exactly the chosen service. The action is
        // kept so that service can tell requests apart.
        if (resolvedInfo != null) {
            retVal = new Intent();
            retVal.setComponent(new ComponentName(resolvedInfo.serviceInfo.packageName, resolvedInfo.serviceInfo.name));
            retVal.setAction(action);
        }

        return retVal;
    }

    /**
     * Sends decoded data to the scanning service.
     *
     * @param context to be sent
     * @param decodeData barcode data to be sent
     * @return true if the send succeeds, otherwise false
     */
    public static boolean sendDataToScanningService(final Context context,
                                                    final Barcode decodeData) {
        boolean retVal = false;
        if (context != null && decodeData != null) {
            // add the data to the right now intent
            final Intent rightNowData = Utils.getSingleServiceIntent(context, ACTION_RESULT, true);
            if (rightNowData != null) {
                rightNowData.putExtra(DECODED_DATA, decodeData);
                // ScanningService.onStartCommand ignores the request unless this value equals its
                // own package name.
                rightNowData.putExtra(ScanningService.SCAN_SERVICE_PACKAGE, context.getPackageName());

                try {
                    // Only SecurityException is caught here. Any other exception from startService
                    // reaches the caller.
                    context.startService(rightNowData);
                    retVal = true;
                } catch (final SecurityException e) {
                    Logger.l(Log.ERROR, "Utils", "Failed to send scanned barcode to service", e);
                }
            } else {
                Logger.e2("Utils", "Failed to find acceptable scanning service for result.");
            }
        } else {
            Logger.e2("Utils", "context or decodeData is null");
        }

        return retVal;
    }
}
