package com.ixravio.ion.security;

import com.ixravio.ion.app.BuildSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The regions of the prod and nonprod environments named in the build settings.
 */
public class RegionUtil {

    /**
     * @return one item per region of each environment (prod first)
     */
    public static List<EnvRegionItem> loadSupportedRegions() {
        List<EnvRegionItem> items = new ArrayList<>();
        BuildSettings.EnvironmentConfig environments = IonApplication.instance.settings.getEnvironments();
        for (boolean prod : new boolean[] {true, false}) {
            Map<String, String> urls = environments.getEnvironmentUrls(prod);
            // An environment without URLs adds no items.
            if (urls != null) {
                for (String regionId : urls.keySet()) {
                    items.add(new EnvRegionItem(prod, regionId));
                }
            }
        }
        return items;
    }

    /** One row item, unique by environment (prod or nonprod) and region id. */
    public static class EnvRegionItem {
        public final boolean prod;
        public final String regionId;

        public EnvRegionItem(boolean prod, String regionId) {
            this.prod = prod;
            this.regionId = regionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof EnvRegionItem)) { return false; }
            EnvRegionItem that = (EnvRegionItem) o;
            // Region ids compare ignoring case.
            return this.prod == that.prod && this.regionId.equalsIgnoreCase(that.regionId);
        }

        @Override
        public int hashCode() {
            // Region ids must be decimal integers, or this throws NumberFormatException. Example:
            // prod region "2" hashes to 31 * (10 + 2) = 372.
            return 31 * ((prod ? 1 : 0) * 10 + Integer.parseInt(regionId));
        }
    }
}
