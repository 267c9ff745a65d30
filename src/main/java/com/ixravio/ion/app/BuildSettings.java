package com.ixravio.ion.app;

import android.content.Context;

import com.ixravio.ion.gson.IonModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closeables;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Used for build settings
 */
@Instrumented
public class BuildSettings
{
    /**
     * The build configuration of one package as read from buildsettings.json.
     */
    public static class BuildConfig extends IonModel
    {
        /**
         * Gson builds instances by reflection, so no public constructor is needed; BuildSettings
         * also uses this for an empty fallback config.
         */
        private BuildConfig()
        {
        }

        /**
         * URL the app should use when checking if a newer version is available for the application
         */
        private String fallbackUpdateUrl;
        /**
         * Set to true to enable the Settings option to allow choosing alternate base urls
         */
        private String enableDebugSettings;
        /**
         * Turn on or off preventing capture of screens in window
         */
        private String secureWindow;
        /**
         * The number of retries requests should make with the backend before quitting
         */
        private String numberOfRetries;
        /**
         * The number of seconds until the request will timeout
         */
        private String requestTimeout;
        /**
         * The number of times the timeout is multiplied by on each retry
         */
        private String backoffMultiplier;
        /**
         * Allows to turn on or off client side alerts from iONs javascript bridge.
         */
        private String enableWebviewAlerts;
        /**
         * Allows client to retrieve SSO access tokens.
         */
        private String useSSOAuthentication;
        /**
         * Extra toggle that makes app run in Kiosk mode.
         */
        private String isKioskApp;
        /**
         * Whether or not to turn on special Zenvovo handling.
         */
        private String enableZenvovoIntegration;
        /**
         * Mark declaring that this version of ION is CE Marking compliant
         */
        private String enableCEMarking;
        /**
         * Specifies what version of Millennium that this application will work with
         */
        private String requiredMillenniumRelease;

        /**
         * Null when the package entry has no "environments" object; getEnvironments() replaces it
         * with an empty config so callers never get null.
         */
        private EnvironmentConfig environments;

        /**
         * An aggregated list of existing attributes
         */
        private Map<String, String> attributeMap;

        public EnvironmentConfig getEnvironments()
        {
            if (environments == null)
            {
                environments = new EnvironmentConfig();
            }
            return environments;
        }

        public String getValue(final String key)
        {
            // Built once on the first lookup and never rebuilt, so later changes to the fields
            // would not show up here.
            if (attributeMap == null)
            {
                final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
                // Settings missing from the JSON are left out, so a missing setting and an unknown
                // key both return null.
                if (fallbackUpdateUrl != null)
                {
                    builder.put("fallbackUpdateUrl", fallbackUpdateUrl);
                }

                if (enableDebugSettings != null)
                {
                    builder.put("enableDebugSettings", enableDebugSettings);
                }
                if (secureWindow != null)
                {
                    builder.put("secureWindow", secureWindow);
                }
                if (numberOfRetries != null)
                {
                    builder.put("numberOfRetries", numberOfRetries);
                }
                if (requestTimeout != null)
                {
                    builder.put("requestTimeout", requestTimeout);
                }
                if (backoffMultiplier != null)
                {
                    builder.put("backoffMultiplier", backoffMultiplier);
                }
                if (enableWebviewAlerts != null)
                {
                    builder.put("enableWebviewAlerts", enableWebviewAlerts);
                }
                if (useSSOAuthentication != null)
                {
                    builder.put("useSSOAuthentication", useSSOAuthentication);
                }
                if (isKioskApp != null)
                {
                    builder.put("isKioskApp", isKioskApp);
                }
                if (enableZenvovoIntegration != null)
                {
                    builder.put("enableZenvovoIntegration", enableZenvovoIntegration);
                }
                if (enableCEMarking != null)
                {
                    builder.put("enableCEMarking", enableCEMarking);
                }
                if (requiredMillenniumRelease != null)
                {
                    builder.put("requiredMillenniumRelease", requiredMillenniumRelease);
                }
                // Each key is put at most once, so the immutable builder's duplicate-key check
                // never fires.
                attributeMap = builder.build();
            }
            return attributeMap.get(key);
        }
    }

    /**
     * The prod and nonprod environment URLs, keyed by region.
     */
    public static class EnvironmentConfig extends IonModel
    {
        private Map<String, String> prod;
        private Map<String, String> nonprod;

        // region "1" is used as the default region
        public String getDefaultBaseUrl(final boolean isProd)
        {
            return getRegionUrl(isProd, "1");
        }

        public Map<String, String> getEnvironmentUrls(final boolean isProd)
        {
            // May return null when that map is absent from the JSON, unlike getRegionUrl, which
            // guards the null map.
            return isProd ? prod : nonprod;
        }

        public String getRegionUrl(final boolean isProd, final String region)
        {
            // Returns null when the selected map is missing or has no entry for the region; the
            // other mode's map is never used as a fallback.
            if (isProd && prod != null)
            {
                return prod.get(region);
            }
            if (!isProd && nonprod != null)
            {
                return nonprod.get(region);
            }
            return null;
        }
    }

    /**
     * Never null once the constructor returns.
     */
    public BuildConfig buildConfig;

    /**
     * Attempts to load properties file called buildsettings.json within the applications assets. If this file cannot
     * be found an exception is thrown as this file must be included in Apps if using this class
     *
     * @param context The application or activity context anything that has access to the res/assets folder
     */
    public BuildSettings(final Context context)
    {
        final Gson gson = new Gson();
        InputStream in;

        try
        {
            in = context.getAssets().open("buildsettings.json");
        }
        catch (final IOException e)
        {
            // A missing asset aborts construction with an unchecked exception rather than falling
            // back to defaults.
            throw new RuntimeException("Must provide buildsettings.json.", e);
        }

        // The anonymous subclass keeps the generic arguments for Gson. The top-level JSON object
        // is keyed by package name, with one BuildConfig per package.
        final Type type = new TypeToken<Map<String, BuildConfig>>()
        {
        }.getType();

        final Map<String, BuildConfig> buildSettings = gson.fromJson(new InputStreamReader(in), type);
        Closeables.closeQuietly(in);
        // Picks the entry by the running package name, so builds with different package names read
        // different blocks of the same file.
        buildConfig = buildSettings.get(context.getPackageName());

        // fall back to an empty config when there is no entry for this package
        if (buildConfig == null)
        {
            buildConfig = new BuildConfig();
        }
    }

    /**
     * Returns the default base url for apps that do not support the concept of regions.
     *
     * @param isProdMode specifies if this should return a url for the prod or non prod environment.
     * @return the defult base url for this app
     */
    public String getBaseUrl(final boolean isProdMode)
    {
        // Region "1" of the prod or nonprod map; null if either is missing.
        return buildConfig.getEnvironments().getDefaultBaseUrl(isProdMode);
    }

    /**
     * Retrieves Environment configurations for all the different build environments
     *
     * @return Environment configurations for all the different build environments
     */
    public EnvironmentConfig getEnvironments()
    {
        return buildConfig.getEnvironments();
    }

    /**
     * gets the float value for the attribute, returns null if it could not be found
     *
     * @param settingName the settingName in the config file that you are trying to retrieve
     * @return a Float of the value stored in the platform
     */
    public Float getFloatValue(final String settingName)
    {
        final String stringVal = buildConfig.getValue(settingName);
        if (stringVal != null)
        {
            // Throws NumberFormatException for non-numeric text; "1.5" gives 1.5f.
            return Float.valueOf(stringVal);
        }
        return null;
    }

    /**
     * gets the integer value for the attribute, returns null if it could not be found
     * @param settingName the settingName in the config file that you are trying to retrieve
     * @return a Interger of the value stored in the platform
     */
    public Integer getIntegerValue(final String settingName)
    {
        final String stringVal = buildConfig.getValue(settingName);
        if (stringVal != null)
        {
            // Only whole numbers parse; "2.0" or " 2" throws NumberFormatException.
            return Integer.valueOf(stringVal);
        }
        return null;
    }

    /**
     * Retrieves String value for the attribute, returns null if it could not be found
     *
     * @param settingName the settingName in the config file that you are trying to retrieve
     * @return a String of the value stored in the platform
     */
    public String getStringValue(final String settingName)
    {
        return buildConfig.getValue(settingName);
    }
}
