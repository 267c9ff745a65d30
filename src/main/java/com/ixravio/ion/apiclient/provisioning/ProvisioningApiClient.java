/*
 * Provisioning error handling built on Volley error delivery. parseErrorResponse turns an error
 * body into one ProvisioningError. DeprovisioningJsonRequest sends a DELETE with no body. On any
 * error it first closes the authentication session, then clears local session state and either
 * shows a 401 dialog or passes the error on. ProvisioningJsonRequest intercepts two statuses. A
 * 410 goes straight to the error listener. A 422 logs out an SSO session, or shows a retry dialog
 * and closes the session, instead of delivering the error. Both request types reach the UI through
 * the static IonActivity.currentIONBaseActivity.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.cernerpowerchart.inventory.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Client used to provision/de-provision a device.
 */
@Instrumented public class ProvisioningApiClient {

    /**
     * This method is used to parse an error JSON and then create a {@link ProvisioningError} from
     * the error.  If there are more than one errors in the error JSON, only the first error will
     * be used to create the {@link ProvisioningError}.
     *
     * @param response The network response containing the JSON error you wish to parse.
     * @return A {@link ProvisioningError} that was created from the first error in the first JSON
     * response or an error specifying parsing failed of the JSON failed to parse.
     */
    public static ProvisioningError parseErrorResponse(NetworkResponse response) {
        // Each branch below assigns exactly one error, so the method never returns null and never
        // throws for a bad body.
        ProvisioningError error;
        if (response.data != null) {
            try {
                // The charset comes from the Content-Type header, with Volley's default used when
                // the header names none.
                String charSet = HttpHeaderParser.parseCharset(response.headers);
                String json = new String(response.data, charSet);
                Logger.d("ProvisioningApiClient", "error response: " + json);
                Gson gson = new Gson();
                // Gson fills the public errors list by field name. Gson returns null for an empty
                // string, which the check below catches.
                ProvisioningErrors provisioningErrors = GsonInstrumentation.fromJson(gson, json, ProvisioningErrors.class);
                // A missing or empty errors array is treated like unparseable JSON. For example,
                // {"errors":[{"code":103,...},{"code":104,...}]} yields only the 103 error.
                if (provisioningErrors != null && provisioningErrors.errors != null
                        && !provisioningErrors.errors.isEmpty()) {
                    error = provisioningErrors.errors.get(0);
                } else {
                    error = new ProvisioningError(
                            ProvisioningError.INVALID_ERROR_JSON,
                            "could not parse error json");
                }
            } catch (UnsupportedEncodingException e) {
                // Thrown by the String constructor when the header names a charset the platform
                // does not support.
                error = new ProvisioningError(
                        ProvisioningError.UNSUPPORTED_ENCODING,
                        "UnsupportedEncodingException while parsing error json");
            } catch (JsonSyntaxException e) {
                // Covers bodies that are not JSON at all or do not fit the ProvisioningErrors
                // shape.
                error = new ProvisioningError(
                        ProvisioningError.INVALID_ERROR_JSON,
                        "JsonSyntaxException while parsing error json");
            }
        } else {
            error = new ProvisioningError(ProvisioningError.NO_ERROR_RESPONSE_FROM_SERVER,
                    "UnsupportedEncodingException while parsing error json");
        }
        return error;
    }

    /**
     * Gson target for the error body's top-level object. The private constructor keeps callers
     * from building one, while Gson can still create it by reflection.
     */
    public static class ProvisioningErrors extends IonModel {
        public List<ProvisioningError> errors;

        private ProvisioningErrors() {
        }
    }


    /**
     * One error entry. The negative codes are the ones parseErrorResponse creates itself. Any
     * other code comes from the parsed error JSON.
     */
    public static class ProvisioningError extends IonModel {
        /**
         * The error code could not be parsed due to an unsupported encoding.
         */
        public static final int UNSUPPORTED_ENCODING = -1;

        /**
         * The error JSON parsed but it did not match the correct format for the error response object.
         */
        public static final int INVALID_ERROR_JSON = -2;

        /**
         * The response from the server did not contain any error data.
         */
        public static final int NO_ERROR_RESPONSE_FROM_SERVER = -3;
        /**
         * Positive codes are compared against the code field parsed from the server's error JSON.
         */
        public static final int ACCESS_CODE_ALREADY_CLAIMED = 102;

        public static final int ACCESS_CODE_EXPIRED = 103;
        public static final int ACCESS_CODE_REVOKED = 104;

        /**
         * Final fields are set either by the constructor or by Gson when it reads an errors array
         * entry.
         */
        public final int code;
        public final String message;

        public ProvisioningError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Sends a deleteSession and handles the responses
     */
    public static class DeprovisioningJsonRequest extends IonJsonRequest<DeprovisioningError> {
        /**
         * The constructor
         *
         * @param locationUrl The URL
         * @param responseListener The callback listener.
         * @param context The context
         */
        public DeprovisioningJsonRequest(String locationUrl,
                CernResponseListener<CernResponse<DeprovisioningError>> responseListener,
                Context context) {
            // The payload is null, so the DELETE has no body. The response is parsed as a
            // DeprovisioningError.
            super("Deprovision Tenant", Request.Method.DELETE, locationUrl, responseListener,
                    null, DeprovisioningError.class, context);
        }

        /**
         * Clears the session and handles the deprovisioning error, showing a dialog for 401 errors.
         *
         * @param error The VolleyError which contains the error code.
         */
        private void handleDeprovisionError(VolleyError error) {
            // Local session state, the session cookie and the WebView cookies are reset before the
            // status is checked, so this happens for every error outcome, 401 or not.
            IonSessionUtils.clearSession(IonApplication.instance);
            CernVolley.clearSessionCookie(IonApplication.instance);
            CookieUtil.copyCookiesToWebview(IonApplication.instance);

            // A missing networkResponse, such as a timeout, or any status other than 401 skips the
            // dialog and uses the normal error delivery.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 with a body gets the unauthorized message and a single OK button. A 401
                // with an empty or missing body gets the generic message with Cancel and Retry.
                boolean hasParseableErrorContent = error.networkResponse.data != null && error.networkResponse.data.length > 0;

                IonActivity currentActivity = IonActivity.currentIONBaseActivity;
                String message = currentActivity.getString(hasParseableErrorContent ?
                        R.string.access_deprovision_error_unauthorized :
                        R.string.access_deprovision_error_message);

                String okButtonString = currentActivity.getString(hasParseableErrorContent
                        ? android.R.string.ok : R.string.retry);

                String cancelButton = currentActivity.getString(android.R.string.cancel);
                // Open dialogs are dismissed first so the new alert is the only one showing.
                if (currentActivity.dialogs != null) {
                    currentActivity.dialogs.dismissAll();
                }
                // Both buttons share the singleton, so Retry and Cancel only dismiss the dialog.
                // Neither one resends the request.
                DismissDialogListener listener = DismissDialogListener.instance;
                if (currentActivity.dialogs != null) {
                    // When the body is non-empty, the cancel label and listener are passed as
                    // null, so only the OK button is added.
                    currentActivity.dialogs
                            .createAlertDialogWithButtons(null, message, null, null,
                                    (hasParseableErrorContent ? null : cancelButton),
                                    (hasParseableErrorContent ? null : listener),
                                    okButtonString, listener);
                }
            } else {
                // This calls IonJsonRequest.deliverError, so the response listener gets the error
                // only on this non-401 path.
                super.deliverError(error);
            }
        }

        /**
         * The error is held by the anonymous callback. Whether closeSession errors, succeeds or
         * returns no content, handleDeprovisionError runs with the original deprovisioning error,
         * not the session error.
         */
        @Override
        public void deliverError(VolleyError error) {
            // Close the session, then handle the deprovisioning error whatever its outcome.
            ((IonAuthnApplication)IonApplication.instance).getAuthenticationManager().closeSession(new CernResponseListenerImpl() {
                @Override
                public void onErrorResponse(VolleyError sessionError) {
                    Logger.d("ProvisioningApiClient", "deleteSession onErrorResponse");
                    // The session-close failure is only logged. The deprovisioning error decides
                    // the outcome.
                    handleDeprovisionError(error);
                }

                @Override
                public void onResponse(Object response) {
                    Logger.d("ProvisioningApiClient", String.format("deleteSession success: statusCode = %s",
                            ((CernResponse) response).statusCode));
                    handleDeprovisionError(error);
                }

                @Override
                public void onNoContent(Object response) {
                    Logger.d("ProvisioningApiClient", String.format("deleteSession onNoContent: statusCode = %s",
                            ((CernResponse) response).statusCode));
                    handleDeprovisionError(error);
                }
            });
        }
    }

    /**
     * Gson target for the DELETE response. It holds the error field as an org.json JSONObject.
     */
    public static class DeprovisioningError extends IonModel {
        public DeprovisioningError() {
        }

        public JSONObject error;
    }

    /**
     * This custom JSON request provides HTTP status specific handling for provisioning requests.
     *
     * @param <T> The request object.
     */
     public static class ProvisioningJsonRequest<T> extends IonJsonRequest<T> {

        /**
         * Passes every argument through unchanged. The only added behavior is the status-specific
         * error handling below.
         */
        public ProvisioningJsonRequest(String moduleName, int method, String endPointUrl,
                CernResponseListener<CernResponse<T>> listener, byte[] payload,
                Class<T> responseCls, Context context) {
            super(moduleName, method, endPointUrl, listener, payload, responseCls, context);
        }

        @Override
        public void deliverError(VolleyError error) {
            // Without a network response there is no status to check, so the error goes to the
            // superclass.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                // A 410 goes straight to the inherited errorListener, skipping the superclass
                // path. When that listener is null, execution falls through to super.deliverError.
                if (statusCode == HttpURLConnection.HTTP_GONE) {
                    Logger.i("ProvisioningApiClient", "410 status encountered during provisioning request");
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                        return;
                    }
                } else if (statusCode == 422) {
                    // A 422 is fully handled here and never reaches the superclass, so the
                    // response listener gets no error callback for it.
                    Logger.i("ProvisioningApiClient", "422 status encountered during provisioning request");
                    if (getUrl() != null) {
                        // The access code is taken as the URL's last path segment. For example, a
                        // URL ending in /codes/AB12CD gives AB12CD, which is shown in the dialog
                        // message.
                        String redeemCode = Uri.parse(getUrl()).getLastPathSegment();
                        if (redeemCode != null) {
                            // Without a provisioned tenant in the workflow, the 422 is swallowed
                            // with no dialog or logout.
                            ProvisionedTenant workflow = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
                            if (workflow != null) {
                                boolean isSSO = IonAuthnApplication.isSsoSession();
                                if (isSSO) {
                                    // For SSO sessions the region URL is built from the tenant's
                                    // prod flag and region ID for the forced logout, and no dialog
                                    // is shown.
                                    SSOLoginManager.forceLogout(IonActivity.currentIONBaseActivity,
                                            IonSecurityRequestHelper.getRegionUrl(workflow.prod, workflow.regionId));
                                } else {
                                    IonActivity currentActivity = IonActivity.currentIONBaseActivity;

                                    Logger.i("ProvisioningApiClient", "UnprocessableEntity: begin method");
                                    String title = currentActivity.getString(R.string.access_code_error);
                                    String retryButton = currentActivity.getString(R.string.retry);
                                    String cancelButton = currentActivity.getString(android.R.string.cancel);
                                    // The redeem code fills the placeholder in the message
                                    // resource.
                                    String message = currentActivity.getString(
                                            R.string.access_code_intended_for_another_user_message, redeemCode);
                                    if (currentActivity.dialogs != null) {
                                        currentActivity.dialogs.dismissAll();
                                    }
                                    // TYPE_BASIC_DIALOG makes both buttons dismiss the dialog. On
                                    // a login activity they also finish it with result code 2.
                                    ProvisioningDialogListener listener =
                                            new ProvisioningDialogListener(currentActivity,
                                                    ProvisioningDialogListener.TYPE_BASIC_DIALOG);
                                    if (currentActivity.dialogs != null) {
                                        currentActivity.dialogs.createAlertDialogWithButtons(title,
                                                message, null, null, cancelButton, listener,
                                                retryButton, listener);
                                    }

                                    // Close the session without a listener.
                                    ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager()
                                            .closeSession(null);
                                }
                            }
                        }
                    }
                    // This return sits outside the nested checks, so every 422 stops here
                    // whichever branch ran.
                    return;
                }
            }
            // Reached for non-410, non-422 statuses and for a 410 with no errorListener set.
            super.deliverError(error);
        }
    }
}
