/*
 * Finds which permissions the app's manifest requests that have dangerous protection level but are
 * not granted yet. The single method reads the requested names from the package manager and keeps
 * the dangerous ones in a set. It then checks each one against the app's current grants and
 * returns those still missing.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class that helps you retrieve a list of permissions that the application currently does not have, that are of dangerous protection level.
 */

@SuppressWarnings({"SameParameterValue"})
public final class PermissionUtils {

    // Returns an empty list when the app's own package info cannot be read. The set removes names
    // requested twice, so callers should not rely on the result following manifest order.
    public static List<String> getMissingPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<String> missingPermissions = new ArrayList<>();

        String[] packageInfoPermissions;
        try {
            // requestedPermissions is null when the manifest requests nothing, which the null
            // check below handles.
            packageInfoPermissions = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PermissionUtils", "Couldn't get list of permissions");
            return missingPermissions;
        }

        Set<String> requiredPermissionsSet = new HashSet<>();
        if (packageInfoPermissions != null) {
            for (String requiredPermission : packageInfoPermissions) {
                PermissionInfo requiredPermissionInfo;
                try {
                    // A name with no installed definition throws here and is skipped, so it is
                    // never reported as missing.
                    requiredPermissionInfo = packageManager.getPermissionInfo(requiredPermission, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    Logger.debug("PermissionUtils", "Permission " + requiredPermission + " name not found");
                    // go on and try the next one
                    continue;
                }


                // From API 28, getProtection gives the base level directly. Earlier versions mask
                // protectionLevel with PROTECTION_MASK_BASE, so extra flag bits combined with the
                // base level do not stop a dangerous permission from matching.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (requiredPermissionInfo != null && requiredPermissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                        requiredPermissionsSet.add(requiredPermission);
                    }
                } else {
                    if (requiredPermissionInfo != null && (requiredPermissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        requiredPermissionsSet.add(requiredPermission);
                    }
                }

            }
        }

        for (String dangerousPermission : requiredPermissionsSet) {
            // Does the app have the permission?
            if (ContextCompat.checkSelfPermission(context, dangerousPermission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(dangerousPermission);
                Logger.debug("PermissionUtils", "Missing permission: " + dangerousPermission);
            }
        }

        return missingPermissions;
    }
}
