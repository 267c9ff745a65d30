package com.ixravio.ion.security;

/** One row item, unique by enabled status and region id. */
public class RegionUtil$EnvRegionItem {
    public final boolean enabled;
    public final String regionId;

    public RegionUtil$EnvRegionItem(boolean enabled, String regionId) {
        this.enabled = enabled;
        this.regionId = regionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof RegionUtil$EnvRegionItem)) { return false; }
        RegionUtil$EnvRegionItem that = (RegionUtil$EnvRegionItem) o;
        return this.enabled == that.enabled && this.regionId.equalsIgnoreCase(that.regionId);
    }

    @Override
    public int hashCode() {
        return 31 * ((enabled ? 1 : 0) * 10 + Integer.parseInt(regionId));
    }
}
