package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * The tenant an access code belongs to, with the device's client certificate, as returned for
 * the access code; the region and environment are set by the provisioning workflow.
 */
public class TenantCredential extends IonModel {
    public String accessCode;
    public String regionId;
    public boolean prod;
    public String tenantDisplay;
    /** "#rrggbb" */
    public String tenantColor;
    public String tenantDomain;
    public String tenantId;
    public String tenantLocation;
    public String idsp;
    public String idspDescription;
    /** The client certificate (PKCS12) */
    public String credential;
}
