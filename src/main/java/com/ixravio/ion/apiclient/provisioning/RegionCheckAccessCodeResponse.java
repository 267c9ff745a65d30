package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

public class RegionCheckAccessCodeResponse extends IonModel {

    /**
     * The region ID.
     */
    private String id;

    /**
     * Returns the region ID.
     *
     * @return the region ID.
     */
    public String getId() {
        return id;
    }
}
