// Stand-in for the Zenvovo MDA SDK's helpers (com.zenvovo.imda.sdk.utils, not published): is the MDA app installed.
package com.zenvovo.imda.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Utils {
    private Utils() {
    }

    public static boolean isMdaInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.zenvovo.imda", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
