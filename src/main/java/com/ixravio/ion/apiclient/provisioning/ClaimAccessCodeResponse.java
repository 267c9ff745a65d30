package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

public class ClaimAccessCodeResponse extends IonModel {

    /**
     * The IdSP.
     */
    private String idsp;

    /**
     * The Tenant ID
     */
    private String tenantId;

    /**
     * The Username.
     */
    private String username;

    /**
     * The Device ID.
     */
    private String deviceId;

    /**
     * Returns the Device ID.
     *
     * @return the Device ID.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the IdSP.
     *
     * @return the IdSP.
     */
    public String getIdsp() {
        return idsp;
    }

    /**
     * Returns the Tenant ID.
     *
     * @return the Tenant ID.
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Returns the Username.
     *
     * @return the Username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the Device ID.
     *
     * @param deviceId the Device ID
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets the IdSP.
     *
     * @param idsp the IdSP.
     */
    public void setIdsp(String idsp) {
        this.idsp = idsp;
    }

    /**
     * Sets the Tenant ID.
     *
     * @param tenantId the Tenant ID.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Sets the Username.
     *
     * @param username the Username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

}
