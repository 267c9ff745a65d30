/*
 * Carries a provisioning workflow's access code, an optional tenant credential and a discovery
 * flag; toString reports only the code and the credential.
 */
package com.ixravio.ion.provisioning;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.gson.IonModel;

public class ProvisioningWorkflowStatus extends IonModel{
    public String accessCode = "";
    public TenantCredential tenantCredential = null;
    public boolean discovery = false;


    @Override
    public String toString() {
        return "ProvisioningStatus{" + "accessCode=\'" + accessCode + '\'' + ", tenantCredential="
                + tenantCredential + '}';
    }
}
