package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixravio.ion.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Application utilities.
 */
public final class AppUtils
{
    /**
     * Since the packageInfo/appLabel call is expensive and redundant, act as a java cache.
     * appLabel and buildDate as cached as statics.
     */
    public static PackageInfo packageInfo;
    public static String appLabel;
    public static String buildDate;
    public static String packageName;

    /**
     * obtains the package info specified by the param (if already cached, this is a noop)
     *
     * @param context used to access the packagemanager
     */
    public static void refreshPackageInfo(final Context context)
    {
        if (context != null)
        {
            final String newpkgName = context.getPackageName();
            if (packageInfo != null && (packageName == null || packageName.contentEquals(newpkgName)))
            {
                return;
            }

            /* reset the package name and refresh */
            packageName = newpkgName;
            try
            {
                final PackageManager pkgManager = context.getPackageManager();
                packageInfo = pkgManager.getPackageInfo(packageName, 0);
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                Logger.e2("AppUtils", "Error getting package info for" + packageName);
                packageInfo = null;
            }
        }
        else
        {
            packageInfo = null;
        }
    }

    /**
     * The {@link android.content.pm.PackageInfo#applicationInfo} does not return the applications human friendly title.
     * The label on the other hand, does.
     *
     * @param context the calling context
     * @return This is the applications human friendly name/title.
     */
    public static String getAppLabel(final Context context)
    {
        // Check if its  a temporarily cached value
        if (appLabel != null)
        {
            return appLabel;
        }
        else
        {
            // Ensure we don't remotely attempt to re-read this value if its blank.
            appLabel = "";
            final int labelRes = context.getApplicationInfo().labelRes;
            if (labelRes > 0)
            {
                appLabel = context.getString(labelRes);
            }
            else if (context.getApplicationInfo().nonLocalizedLabel != null)
            {
                appLabel = context.getApplicationInfo().nonLocalizedLabel.toString();
            }
        }
        return appLabel;
    }

    /**
     * This method will determine the version name of this application.
     *
     * @param context the calling context
     * @return version string or null
     */
    public static String getVersionName(final Context context)
    {
        refreshPackageInfo(context);
        if (packageInfo != null)
        {
            return packageInfo.versionName;
        }
        return null;
    }

    /**
     * Gets the build date of the application
     *
     * @param context the application context of the application whose build date is being requested
     * @return the formatted build date string
     */
    public static String getBuildDate(final Context context)
    {
        if (buildDate != null)
        {
            return buildDate;
        }

        //assume it is blank unless is set later in the method
        buildDate = "";

        try
        {
            final Context appContext = context.getApplicationContext();
            if (appContext != null)
            {
                final PackageManager pm = appContext.getPackageManager();
                if (pm != null)
                {
                    final PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (info == null)
                    {
                        Logger.w("AppUtils",
                                "PackageInfo not configured like an Android OS, returning empty build date.");
                        return buildDate;
                    }
                    final long buildDateAsLong = info.lastUpdateTime;
                    if (buildDateAsLong == 0)
                    {
                        Logger.w("AppUtils",
                                "PackageInfo not configured like an Android OS, returning empty build date.");
                    }
                    else
                    {
                        final String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
                        buildDate = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(buildDateAsLong);
                    }
                }
            }

        }
        catch (final PackageManager.NameNotFoundException e)
        {
            Logger.e2("AppUtils", "Error getting application build date " + e.getMessage());
        }

        return buildDate;
    }
}
