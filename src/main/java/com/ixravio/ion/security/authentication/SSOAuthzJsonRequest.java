/*
 * A CernJsonRequest that sends its byte body labelled as JSON; SSOAuthzManager.logout uses it to
 * post the single-logout request.
 */
package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponseListener;
import com.google.gson.JsonObject;

public class SSOAuthzJsonRequest extends CernJsonRequest<JsonObject> {
    public SSOAuthzJsonRequest(SSOAuthzManager manager, int method, String url, CernResponseListener listener,
            byte[] body, Class responseClass, Context context) {
        super(method, url, listener, body, responseClass, context);
    }

    /**
     * Overrides the base content type so the server reads the posted bytes as a JSON document.
     */
    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
