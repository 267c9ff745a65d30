package com.ixravio.ion.apiclient.pin;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.security.IonApplication;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

/**
 * API client for PIN operations.
 */
public final class PinApiClient {

    /**
     * Create a request to create pin
     *
     * @param pin Pin to set or null.
     * @param appName The name of the module making the request.
     * @param method The request method (GET, POST, etc).
     * @param listener The listener for the response.
     * @param ionRequestContext The context to enqueue the request.
     * @param path The path to append to the base URL.
     * @return The enqueued JSON request.
     */
    public static IonJsonRequest<String> createPinRequest(
            String pin,
            String appName,
            int method,
            CernResponseListener<CernResponse<String>> listener,
            IonRequestContext ionRequestContext,
            String path) {

        String baseUrl = IonApplication.instance.getAppId();
        // Any path already on the base URL is replaced by path, which is taken as already
        // percent-encoded. The scheme and host are kept.
        String fullUrl = Uri.parse(baseUrl).buildUpon().encodedPath(path).build().toString();
        byte[] payload = null;
        JsonObject pinPayload = null;

        // A null pin sends no body at all, not an empty JSON object. For example, pin "1234"
        // becomes {"pin":"1234"}.
        if (pin != null) {
            pinPayload = new JsonObject();
            pinPayload.addProperty("pin", pin);
        }

        if (pinPayload != null) {
            payload = pinPayload.toString().getBytes(Charsets.UTF_8);
        }
        PinJsonRequest request = new PinJsonRequest(appName, method, fullUrl, listener, payload,
                ionRequestContext.getIonContext());
        // Caching is off, so PIN responses are neither stored in nor answered from Volley's cache.
        request.setShouldCache(false);

        return ionRequestContext.addRequest(request);
    }

    /**
     * The request is used to provide the information intended for PIN related operation
     */
    public static class PinJsonRequest extends IonJsonRequest<String> {

        /**
         * Constructor
         *
         * @param moduleName the name of the module making the request
         * @param method the request method (GET, POST, etc).
         * @param endPointUrl the URL to make the request to.
         * @param responseListener the listener for the response.
         * @param payload the body of the request (POST/PUT).
         * @param context the application's context.
         */
        public PinJsonRequest(String moduleName, int method, String endPointUrl,
                CernResponseListener<CernResponse<String>> responseListener, byte[] payload,
                Context context) {

            super(moduleName, method, endPointUrl, responseListener, payload, String.class, context);
        }

        /**
         * The finished callback fires after the base error delivery, so listeners see it on
         * failure as well as on success.
         */
        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);

            //Be sure to call the request finished listener
            cernResponseListener.onRequestFinished();
        }

        @Override
        public String getBodyContentType() {
            // This matches the UTF-8 bytes built in createPinRequest.
            return "application/json; charset=utf-8";
        }
    }
}
