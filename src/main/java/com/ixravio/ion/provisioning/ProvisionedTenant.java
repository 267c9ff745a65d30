/*
 * Holds a provisioned tenant's identity, display, region and identity-provider values, plus an
 * optional nested user, as public fields on an IonModel subclass. Equality and hashing cover every
 * field, and the nested user is compared through its own equals and hashCode, so two tenants match
 * only when all of their stored data matches. getDisplayName and isSharedTenant derive a label and
 * a shared flag from these fields, and toString renders the color as a hex string.
 */
package com.ixravio.ion.provisioning;

import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.util.NullCheckUtils;

public class ProvisionedTenant extends IonModel {

    public String tenantId;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    /**
     * Packed color integer; toString prints only its low 24 bits, as hex.
     */
    public int tenantColor;
    /**
     * A null user makes isSharedTenant report true.
     */
    public ProvisionedTenantUser user;

    /**
     * A new instance starts with region "1" and production set; equals and hashCode treat these
     * like any other field.
     */
    public String regionId = "1";
    public boolean prod = true;

    //IDSP data
    public String idsp;
    public String idspDescription;

    /**
     * Returns "" for a null tenant. Otherwise it returns the display name, or tenantId when the
     * display name is null or empty, so the result is still null if tenantId is null.
     */
    public static String getDisplayName(ProvisionedTenant tenant){
        if(tenant == null){
            return "";
        }

        return NullCheckUtils.isNullOrEmpty(tenant.tenantDisplay) ? tenant.tenantId : tenant.tenantDisplay;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain ProvisionedTenant.
        if (getClass() != obj.getClass())
            return false;
        ProvisionedTenant other = (ProvisionedTenant)obj;
        // Primitive fields are compared first. Each reference field after them counts null as
        // equal only to null.
        if (prod != other.prod)
            return false;
        if (tenantColor != other.tenantColor)
            return false;
        if (regionId == null) {
            if (other.regionId != null)
                return false;
        }
        else {
            if (!regionId.equals(other.regionId))
                return false;
        }
        if (idsp == null) {
            if (other.idsp != null)
                return false;
        }
        else {
            if (!idsp.equals(other.idsp))
                return false;
        }
        if (idspDescription == null) {
            if (other.idspDescription != null)
                return false;
        }
        else {
            if (!idspDescription.equals(other.idspDescription))
                return false;
        }
        if (tenantDisplay == null) {
            if (other.tenantDisplay != null)
                return false;
        }
        else {
            if (!tenantDisplay.equals(other.tenantDisplay))
                return false;
        }
        if (tenantDomain == null) {
            if (other.tenantDomain != null)
                return false;
        }
        else {
            if (!tenantDomain.equals(other.tenantDomain))
                return false;
        }
        if (tenantId == null) {
            if (other.tenantId != null)
                return false;
        }
        else {
            if (!tenantId.equals(other.tenantId))
                return false;
        }
        if (tenantLocation == null) {
            if (other.tenantLocation != null)
                return false;
        }
        else {
            if (!tenantLocation.equals(other.tenantLocation))
                return false;
        }
        // Delegates to ProvisionedTenantUser.equals, which compares all five user fields.
        if (user == null) {
            if (other.user != null)
                return false;
        }
        else {
            if (!user.equals(other.user))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds in the same ten fields that equals compares, so equal tenants always hash equal.
        // The order differs from equals, which changes only the hash value and not the contract.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + tenantColor;
        result = (prime * result) + ((tenantDisplay == null) ? 0 : tenantDisplay.hashCode());
        result = (prime * result) + ((tenantDomain == null) ? 0 : tenantDomain.hashCode());
        result = (prime * result) + ((tenantId == null) ? 0 : tenantId.hashCode());
        result = (prime * result) + ((tenantLocation == null) ? 0 : tenantLocation.hashCode());
        result = (prime * result) + ((user == null) ? 0 : user.hashCode());
        result = (prime * result) + ((regionId == null) ? 0 : regionId.hashCode());
        result = (prime * result) + ((idsp == null) ? 0 : idsp.hashCode());
        result = (prime * result) + ((idspDescription == null) ? 0 : idspDescription.hashCode());
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = (prime * result) + Boolean.valueOf(prod).hashCode();
        return result;
    }

    /**
     * Shared means there is no user, or the user's globalId is null or empty. The result is a
     * boxed Boolean but is never null.
     */
    public Boolean isSharedTenant() {
        return this.user == null || NullCheckUtils.isNullOrEmpty(this.user.globalId);
    }

    @Override
    public String toString() {
        // Masking with 0xFFFFFF drops the top byte, so 0xFF336699 prints as #336699 and -1 prints
        // as #FFFFFF. The user is rendered through its own toString.
        return "ProvisionedTenant{" + "tenantId=\'" + tenantId + '\'' + ", tenantDisplay=\'"
                + tenantDisplay + '\'' + ", tenantDomain=\'" + tenantDomain + '\''
                + ", tenantLocation=\'" + tenantLocation + '\'' + ", tenantColor="
                + String.format("#%06X", 0xFFFFFF & tenantColor) + ", user=" + user
                + ", prod=" + prod + ", regionId=" + regionId + ", idsp=" + idsp
                + ", idspDescription=" + idspDescription + '}';
    }

    /**
     * Nested user record whose equality covers all five name and id fields. Its globalId decides
     * isSharedTenant in the outer class.
     */
    public static class ProvisionedTenantUser extends IonModel {
        public String username;
        public String fullName;
        public String firstName;
        public String lastName;
        public String globalId;

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ProvisionedTenantUser other = (ProvisionedTenantUser)obj;
            if (firstName == null) {
                if (other.firstName != null)
                    return false;
            }
            else {
                if (!firstName.equals(other.firstName))
                    return false;
            }
            if (fullName == null) {
                if (other.fullName != null)
                    return false;
            }
            else {
                if (!fullName.equals(other.fullName))
                    return false;
            }
            if (globalId == null) {
                if (other.globalId != null)
                    return false;
            }
            else {
                if (!globalId.equals(other.globalId))
                    return false;
            }
            if (lastName == null) {
                if (other.lastName != null)
                    return false;
            }
            else {
                if (!lastName.equals(other.lastName))
                    return false;
            }
            if (username == null) {
                if (other.username != null)
                    return false;
            }
            else {
                if (!username.equals(other.username))
                    return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same five fields that equals compares, so equal users always hash equal.
            result = (prime * result) + ((firstName == null) ? 0 : firstName.hashCode());
            result = (prime * result) + ((fullName == null) ? 0 : fullName.hashCode());
            result = (prime * result) + ((globalId == null) ? 0 : globalId.hashCode());
            result = (prime * result) + ((lastName == null) ? 0 : lastName.hashCode());
            result = (prime * result) + ((username == null) ? 0 : username.hashCode());
            return result;
        }


        @Override
        public String toString() {
            // A null field still prints inside quotes, as 'null'.
            return "ProvisionedTenantUser{" + "username=\'" + username + '\'' + ", fullName=\'"
                    + fullName + '\'' + ", firstName=\'" + firstName + '\'' + ", lastName=\'"
                    + lastName + '\'' + ", globalId=\'" + globalId + '\'' + '}';
        }
    }
}
