/*
 * Handles the server reply to a user-activity report by storing the unlock-by-secret limits it
 * carries, and only logs errors. On a reply with data, it reads the optional unlock_by_secret
 * string and allowed duration, using null and 31 seconds when a key is absent. It then applies
 * them to the stored AuthnResponse and saves that back.
 */
package com.ixravio.ion.security.authentication;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.gson.JsonObject;

public class UserActivityResponseListener extends CernResponseListenerImpl<CernResponse<JsonObject>> {
    public UserActivityResponseListener(final SSOAuthzManager manager) {
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        Logger.w("SSOAuthzManager", "onErrorResponse() of sendUserActivity");
    }

    @Override
    public void onResponse(final CernResponse<JsonObject> response) {
        String unlockBySecret = null;
        // Default when the server leaves out the duration key, so a reply with only
        // unlock_by_secret still applies 31 seconds.
        int allowedSeconds = 31;
        Logger.d2("SSOAuthzManager", "onResponse() of sendUserActivity");
        final JsonObject data = response.data;
        // A reply without data changes nothing, and the stored AuthnResponse is left as it was.
        if (data != null) {
            if (data.has("unlock_by_secret")) {
                unlockBySecret = data.get("unlock_by_secret").getAsString();
            }
            if (data.has("unlock_by_secret_allowed_duration_seconds")) {
                allowedSeconds = data.get("unlock_by_secret_allowed_duration_seconds").getAsInt();
            }
            final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            IonAuthnSessionUtils.applyUnlockRestriction(authnResponse, unlockBySecret, allowedSeconds);
            IonAuthnSessionUtils.saveAuthnResponse(IonApplication.getInstance(), authnResponse);
        }
    }
}
