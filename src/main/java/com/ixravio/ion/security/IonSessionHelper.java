/*
 * Ends the server session with a DELETE request that sends the session ID as the
 * _ion_server_session cookie, and clears the local session once that request succeeds. If the
 * caller gives no listener, a default one logs failures. On a response or no-content result it
 * clears the session cookie, syncs cookies to the WebView and saves a null authn response.
 * checkSession simply hands off to the application's AuthenticationManager.
 */
package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;

import java.util.Map;

public class IonSessionHelper {

    public static void checkSession(IonActivity lastActivity, SessionCheckHandler handler) {
        IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
        AuthenticationManager authenticationManager = application.getAuthenticationManager();
        authenticationManager.checkSession(lastActivity, handler);
    }

    /**
     * The cookie is cleared before copying so the WebView receives the cleared state, and the
     * saved authn response is nulled last.
     */
    public static void handleDeleteSessionResponse(CernResponse<String> response) {
        Logger.d("IonSessionHelper", String.format("deleteSession success: statusCode = %s", response.statusCode));

        // Clear token cookie
        CernVolley.clearSessionCookie(IonApplication.instance);

        // Ensure syncing of cleared cookies
        CookieUtil.copyCookiesToWebview(IonApplication.instance);

        IonAuthnSessionUtils.saveAuthnResponse(IonApplication.instance, null);
    }

    public static void deleteSession(String uri, CernResponseListener<CernResponse<String>> responseListener) {
        if (responseListener == null) {
            // This default listener treats a normal response and no content the same way. On error
            // it logs a checkpoint event only when a foreground activity exists, but always logs
            // the Volley error.
            responseListener = new CernResponseListenerImpl() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    IonActivity activity = IonActivity.currentIONBaseActivity;
                    if (activity != null) {
                        IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGOUT_REQUEST_FAILED");
                    }

                    CernVolley.logVolleyError("error deleting session", error);
                }

                @Override
                public void onNoContent(Object response) {
                    handleDeleteSessionResponse((CernResponse<String>) response);
                }

                @Override
                public void onResponse(Object response) {
                    handleDeleteSessionResponse((CernResponse<String>) response);
                }
            };
        }
        // Using this request type matters: handleVolleyError recognizes it when offline and shows
        // a network dialog with Retry only.
        DeleteSessionStringRequest request = new DeleteSessionStringRequest("Session Delete", Request.Method.DELETE,
                uri, responseListener, null, IonApplication.instance);
        IonApplication.instance.getRequestQueue().add(request);
    }

    public static class DeleteSessionStringRequest extends IonStringRequest {

        /**
         * Read once when the object is created, so the cookie names the session that was current
         * then, even if the session changes before the request is sent or retried.
         */
        public final String sessionId = IonSecurityRequestHelper.getSessionId();

        public DeleteSessionStringRequest(String tag, int method, String url, CernResponseListener<CernResponse<String>> responseListener, byte[] json,
                                          Context context) {
            super(tag, method, url, responseListener, null,context);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Writes into the inherited headers map on every call; put replaces any earlier Cookie
            // entry, so repeated calls still leave one Cookie header.
            headers.put("Cookie", "_ion_server_session=" + sessionId);
            return headers;
        }

    }
}
