package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

/**
 * An email address of an SSO user.
 */
public final class SSOAddress extends IonModel {

    private String address;

    public String getAddress() {
        return address;
    }
}
