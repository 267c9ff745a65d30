/*
 * Sorts failed Volley requests by kind of failure and handles each kind: no response while
 * offline, server errors, and the status codes 401, 410, 412, 419, 420 and 423. Handling means
 * showing dialogs, starting reauthentication or unlock, or logging out. Failed requests are kept
 * in shared static collections: RequestHelper.primaryRequests (replayed by NetworkStateReceiver),
 * deferredRequests (taken out by drainDeferredRequests), RequestHelper.secondaryRequests, and
 * unauthorizedRequests. A login or unlock started here sets loginInProgress, savedSessionId and
 * savedRequestQueue. handleUnauthorizedLoginResult must then be called with the outcome, so the
 * held requests are replayed or cancelled.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ProvisioningDialogListener;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.cernerpowerchart.inventory.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IonCommonResponseHandler {

    /**
     * Set by the first 401 or 423 failure and cleared by reset or by a successful login that kept
     * the same session. While it is set, later 401 or 423 requests are appended to
     * unauthorizedRequests and no second login or unlock is started.
     */
    public static boolean loginInProgress;

    /**
     * One shared receiver instance, registered for CONNECTIVITY_ACTION on the application context
     * each time a request is handled while offline.
     */
    public final static NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    /**
     * Holds non-background requests whose method is not GET, HEAD, OPTIONS or TRACE and that
     * failed while offline. Because this is a set, the same request object is held only once;
     * guard it with its own monitor.
     */
    public final static Set<CernRequest<?>> deferredRequests = new HashSet<>();
    /**
     * This list is replaced rather than cleared. handleUnauthorizedLoginResult can then keep
     * iterating the old list while new failures go into the fresh one.
     */
    public static List<CernRequest<?>> unauthorizedRequests = new ArrayList<>();
    /**
     * The application request queue as captured when a login or unlock starts; reset cancels every
     * request in it.
     */
    public static RequestQueue savedRequestQueue = null;
    /**
     * The session ID at the moment a login or unlock started. On success it is compared with the
     * current ID to choose between replaying the held requests and discarding them.
     */
    public static String savedSessionId = null;

    /**
     * Returns true when the error was consumed (dialog shown, request queued, or login started)
     * and false when the caller must handle it. False comes back for a null error, no live
     * activity, an IgnoredServerError, an offline background request whose method is not GET,
     * HEAD, OPTIONS or TRACE, or a status that handleStatusCode does not consume. The order
     * matters: a missing response is checked before a server error, and a server error before the
     * specific status codes.
     */
    public static boolean handleVolleyError(CernRequest<?> request, VolleyError error) {
        if (error == null) {
            return false;
        }

        Logger.log(Log.WARN, "IonCommonResponseHandler", "Request failed with status code " + (error.networkResponse != null ? error.networkResponse.statusCode : "UNKNOWN"), error);

        // Errors are acted on only while a foreground IonActivity exists and is not finishing;
        // otherwise the error is logged and false is returned.
        IonActivity lastActivity = IonActivity.currentIONBaseActivity;
        if (lastActivity != null && !lastActivity.isFinishing()) {

            if (error instanceof IgnoredServerError) {
                return false;
            } else if (RequestHelper.hasNoNetworkResponse(error)) {
                // If there is no response but the device is connected, the failure is handled like
                // a server error.
                if (RequestHelper.isNetworkConnected(lastActivity)) {
                    return handleServerError(lastActivity, request, error);
                } else {
                    // Index 1 is passed where the dialog title goes and index 0 where the message
                    // goes, matching the title-then-message order used in the 420 branch.
                    String[] message = request.serverErrorMessage.clone();

                    CernResponseListener cernResponseListener = request.cernResponseListener;
                    if (cernResponseListener != null) {
                        cernResponseListener.onRequestInterrupted(request);
                    }

                    // GET, HEAD, OPTIONS and TRACE never get a dialog. Only tagged ones are kept
                    // for replay by NetworkStateReceiver; untagged ones just get onRequestFinished
                    // after the interruption.
                    switch (request.getMethod()) {
                        case Request.Method.GET:
                        case Request.Method.HEAD:
                        case Request.Method.OPTIONS:
                        case Request.Method.TRACE:

                            // tagged requests are queued to be run again once the network is back
                            if (request.getTag() != null) {
                                synchronized (RequestHelper.primaryRequests) {
                                    RequestHelper.primaryRequests.add(request);
                                }
                            }

                            if (cernResponseListener != null) {
                                cernResponseListener.onRequestFinished();
                            }
                            break;
                        default:
                            // Background requests with other methods are neither deferred nor
                            // shown a dialog, and they return before the connectivity receiver is
                            // registered.
                            if (request.background) {
                                return false;
                            }

                            // add the request to deferred list to be tried again
                            synchronized (deferredRequests) {
                                deferredRequests.add(request);
                            }

                            RetryRequestsClickListener originalRequestListener = RetryRequestsClickListener.instance;
                            // A failed session deletion gets the plain network-error dialog with
                            // only a Retry button and no Cancel.
                            if (request instanceof IonSessionHelper.DeleteSessionStringRequest) {
                                lastActivity.dialogs.dismissCurrentDialog();
                                lastActivity.dialogs.createAlertDialogWithAllButtons(lastActivity.getString(R.string.network_error_title), lastActivity.getString(R.string.network_error_message), null, null,
                                        null, null, lastActivity.getString(R.string.retry), originalRequestListener, null);
                            } else {
                                PendingRequestErrorListener cancelListener = new PendingRequestErrorListener(error, 0);
                                DialogController dialogs = lastActivity.dialogs;
                                // The controller's activity reference can be empty, so labels fall
                                // back to empty strings and the toast is skipped.
                                IonActivity dialogActivity = dialogs.activity.get();
                                boolean hasActivity = dialogActivity != null;
                                if (hasActivity) {
                                    DialogController.showNotConnectedToast(dialogActivity);
                                }
                                dialogs.dismissCurrentDialog();
                                // The request's own title and message are used only when both are
                                // non-empty; otherwise the generic network-error dialog is shown.
                                if (!NullCheckUtils.isNullOrEmpty(message[1]) && !NullCheckUtils.isNullOrEmpty(message[0])) {
                                    dialogs.replaceCurrentDialog(dialogs.createAlertDialogWithAllButtons(message[1], message[0], null, null,
                                            hasActivity ? dialogActivity.getString(android.R.string.cancel) : "", cancelListener,
                                            hasActivity ? dialogActivity.getString(R.string.retry) : "", originalRequestListener, null));
                                } else {
                                    dialogs.createNetworkErrorDialogWithDismiss(cancelListener, originalRequestListener, null);
                                }
                            }
                            break;
                    }

                    // register receiver which will try to run this as soon as the app is back online
                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    // The receiver replays only primaryRequests; deferredRequests stay until
                    // drainDeferredRequests is called.
                    lastActivity.getApplicationContext().registerReceiver(networkStateReceiver, filter);

                    if (!request.background) {
                        DialogController.showNotConnectedToast(lastActivity);
                    }
                    return true;
                }
            } else if (RequestHelper.isServerError(error)) {
                return handleServerError(lastActivity, request, error);
            } else if (error.networkResponse != null) {
                int responseStatusCode = error.networkResponse.statusCode;
                if (responseStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.i("IonCommonResponseHandler", "Server responded not authorized, showing login.");
                    // This uses the same class monitor as the synchronized static methods
                    // handleServerError, handleLocked and reset, so unauthorized bookkeeping
                    // cannot interleave with them.
                    synchronized (IonCommonResponseHandler.class) {
                        Logger.i("IonCommonResponseHandler", "handleUnauthorized() - saving request to unauthorized requests: " + request);

                        CernResponseListener cernResponseListener = request.cernResponseListener;
                        if (cernResponseListener != null) {
                            cernResponseListener.onRequestInterrupted(request);
                        }

                        // The first 401 starts a fresh list, records the session ID and queue, and
                        // triggers reauthentication. Later 401s that arrive while the login is
                        // pending only join the list. For example, three 401s produce one
                        // reauthentication and a list of three.
                        if (!loginInProgress) {
                            loginInProgress = true;
                            unauthorizedRequests = new ArrayList<>();
                            unauthorizedRequests.add(request);
                            savedSessionId = IonSecurityRequestHelper.getSessionId();
                            Logger.i("IonCommonResponseHandler", "handleUnauthorized() triggering login. original sessionId: " + savedSessionId);
                            savedRequestQueue = IonApplication.instance.getRequestQueue();
                            AuthenticationManager.Factory.create().startReauthentication(lastActivity, null);
                        } else {
                            unauthorizedRequests.add(request);
                        }
                    }
                    return true;
                } else if (responseStatusCode == HttpURLConnection.HTTP_GONE) {
                    AuthenticationManager.Factory.create().logout(lastActivity);
                    return true;
                } else if (responseStatusCode == 423) {
                    // The request is passed along so handleLocked can hold it for replay after
                    // unlock.
                    handleLocked(lastActivity, request);
                    return true;
                } else {
                    // Other codes, such as 412, 419 and 420, fall through to handleStatusCode, and
                    // its return value becomes this method's result.
                    return handleStatusCode(responseStatusCode, lastActivity);
                }
            }
        } else {
            Logger.i("IonCommonResponseHandler", "No IonActivity. Ignoring response for request " + request);
        }
        return false;
    }

    /**
     * Background requests are only logged, and false is returned. A foreground request is stored
     * in RequestHelper.secondaryRequests, its listener is told it was interrupted, and a
     * Cancel/Retry dialog is shown with RetryHelperRequestsClickListener handling Retry.
     */
    public static synchronized boolean handleServerError(IonActivity lastActivity, CernRequest<?> request, VolleyError error) {
        CernVolley.logVolleyError("server error", error);
        if (!request.background) {
            synchronized (RequestHelper.secondaryRequests) {
                RequestHelper.secondaryRequests.add(request);
            }

            String[] message = request.serverErrorMessage.clone();

            PendingRequestErrorListener cancelListener = new PendingRequestErrorListener(error, 1);
            RetryHelperRequestsClickListener originalRequestListener = RetryHelperRequestsClickListener.instance;

            CernResponseListener cernResponseListener = request.cernResponseListener;
            if (cernResponseListener != null) {
                cernResponseListener.onRequestInterrupted(request);
            }

            DialogController dialogs = lastActivity.dialogs;
            IonActivity dialogActivity = dialogs.activity.get();
            boolean hasActivity = dialogActivity != null;
            // Same rule as the offline path: the request's own title and message are used only
            // when both are present; otherwise the generic server-error dialog is shown.
            if (!NullCheckUtils.isNullOrEmpty(message[1]) && !NullCheckUtils.isNullOrEmpty(message[0])) {
                dialogs.dismissCurrentDialog();
                dialogs.replaceCurrentDialog(dialogs.createAlertDialogWithAllButtons(message[1], message[0], null, null,
                        hasActivity ? dialogActivity.getString(android.R.string.cancel) : "", cancelListener,
                        hasActivity ? dialogActivity.getString(R.string.retry) : "", originalRequestListener, null));
            } else {
                dialogs.createServerErrorDialog(cancelListener, originalRequestListener, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true for 412, 419 and 420. 401, 410 and 423 are acted on but return false; any other
     * code, such as 404, passes every branch untouched and returns false. When called from
     * handleVolleyError, 401, 410 and 423 never reach here because they are handled earlier.
     */
    public static boolean handleStatusCode(int statusCode, IonActivity activity) {
        if (statusCode == HttpURLConnection.HTTP_PRECON_FAILED) { // Precondition failed.
            Logger.i("IonCommonResponseHandler", "Server responded expired, loading version information to show dialog.");
            // The version request's success and error listeners share one
            // ProvisioningDialogListener callback.
            ProvisioningDialogListener updateCallback = new ProvisioningDialogListener(activity, 2);
            VersionCheckErrorListener vcel = new VersionCheckErrorListener(activity, updateCallback, 0);
            VersionCheckListener vcl = new VersionCheckListener(activity, updateCallback, 0);
            activity.dialogs.getProgressDialog();
            VersionChecker.requestVersionInfo(vcl, vcel);
            return true;
        } else if (statusCode == 419) {
            Logger.i("IonCommonResponseHandler", "Server responded authentication needed, removing tenant and showing badge screen.");
            // This branch alone replaces a null activity with the current foreground activity
            // before using it.
            if (activity == null) {
                activity = IonActivity.currentIONBaseActivity;
            }

            IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_DEPROVISION");

            Logger.i("IonCommonResponseHandler", "DeviceNotAuthorized: begin method");
            ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
            String tenantDisplayName = ProvisionedTenant.getDisplayName(provisionedTenant);

            IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
            AuthenticationManager authenticationManager = application.getAuthenticationManager();

            String dialogTitle = activity.getString(R.string.access_deprovisioned_title);
            String dialogButton = activity.getString(R.string.access_deprovisioned_ok);
            String dialogMessage;
            // Screens used for badge selection or tenant management get a different message from
            // the one used in-app or on the unlock screen; both messages include the tenant's
            // display name.
            if (activity instanceof AccessCodeActivity || activity instanceof TenantManagementActivity) {
                dialogMessage = activity.getString(R.string.access_deprovisioned_on_badge_select_message, tenantDisplayName);
            } else {
                dialogMessage = activity.getString(R.string.access_deprovisioned_in_app_or_unlock_message, tenantDisplayName);
            }
            // The deprovisioning text is stored in SystemMessage's pending fields instead of being
            // shown as a dialog here.
            SystemMessage.pendingTitle = dialogTitle;
            SystemMessage.pendingMessage = dialogMessage;
            SystemMessage.pendingButtonLabel = dialogButton;

            // For SSO, a server-side logout happens only when an authn response exists. Without
            // one, but with a tenant, the tenant's region is force-logged-out and the tenant is
            // removed. With neither, only the pending message is set. Without SSO, the tenant is
            // removed and then logout runs.
            if (authenticationManager instanceof SSOAuthenticationManager) {
                if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                    // real session exists, log out server-side
                    SSOAuthzManager.Factory.getInstance().logout(activity, true, true);
                } else if (provisionedTenant != null) {
                    // no session; log out of the tenant's region and remove the tenant
                    String targetDomain = IonSecurityRequestHelper.getRegionUrl(
                            provisionedTenant.prod, provisionedTenant.regionId);
                    SSOLoginManager.forceLogout(activity, targetDomain);
                    ProvisionedTenantStore.removeTenant(provisionedTenant);
                }
            } else {
                ProvisionedTenantStore.removeTenant(provisionedTenant);
                authenticationManager.logout(activity);
            }
            return true;
        } else if (statusCode == 420) {
            Logger.i("IonCommonResponseHandler", "Server responded with app authorization failure");

            String dialogTitle = activity.getString(R.string.application_authorization_title);
            String cancelButton = activity.getString(android.R.string.ok);
            String dialogMessage = activity.getString(R.string.application_authorization_body);
            String resetButton = activity.getString(R.string.logout);
            activity.dialogs.dismissAll();
            ProvisioningDialogListener cancelListener = new ProvisioningDialogListener(activity, 3);
            ProvisioningDialogListener resetListener = new ProvisioningDialogListener(activity, 4);
            // in SSO mode, we can logout here
            if (IonAuthnApplication.isSsoSession()) {
                activity.dialogs.createAlertDialogWithAllButtons(dialogTitle, dialogMessage, cancelButton, cancelListener, resetButton, resetListener, null, null, null);
            } else {
                ModalDismissListener dismissListener = new ModalDismissListener(activity);
                activity.dialogs.createAlertDialogWithAllButtons(dialogTitle, dialogMessage, cancelButton, cancelListener, null, null, null, null, dismissListener);
            }
            return true;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Logger.i("IonCommonResponseHandler", "Server responded not authorized, showing login.");
            synchronized (IonCommonResponseHandler.class) {
                Logger.i("IonCommonResponseHandler", "handleUnauthorized()");
                // Unlike the 401 path in handleVolleyError, this path saves no session ID, queue
                // or request. It marks reauthentication as required before starting it.
                loginInProgress = true;
                Logger.i("IonCommonResponseHandler", "handleUnauthorized() triggering login. original sessionId: " + IonSecurityRequestHelper.getSessionId());
                IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
                application.setAuthnState(AuthnState.REAUTH_REQUIRED);
                AuthenticationManager.Factory.create().startReauthentication(activity, null);
            }
        } else if (statusCode == HttpURLConnection.HTTP_GONE) {
            AuthenticationManager.Factory.create().logout(activity);
        } else if (statusCode == 423) {
            // With a null request, handleLocked holds nothing for replay and only starts the
            // unlock flow.
            handleLocked(activity, null);
        }
        return false;
    }

    /**
     * Works like the 401 handling but starts an unlock instead of reauthentication.
     * loginInProgress is set and the state becomes PIN_REQUIRED even when activity is null and no
     * unlock can be started.
     */
    public static synchronized void handleLocked(IonActivity activity, CernRequest<?> request) {
        Logger.i("IonCommonResponseHandler", "handleLocked()");

        if (request != null) {
            CernResponseListener cernResponseListener = request.cernResponseListener;
            if (cernResponseListener != null) {
                cernResponseListener.onRequestInterrupted(request);
            }
        }

        if (!loginInProgress) {
            loginInProgress = true;
            if (request != null) {
                // The list is replaced only when a request is given. A call with a null request
                // keeps whatever the current list already holds.
                unauthorizedRequests = new ArrayList<>();
                unauthorizedRequests.add(request);
            }
            savedSessionId = IonSecurityRequestHelper.getSessionId();
            Logger.i("IonCommonResponseHandler", "handleUnauthorized() triggering login. original sessionId: " + savedSessionId);
            savedRequestQueue = IonApplication.instance.getRequestQueue();

            IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
            application.setAuthnState(AuthnState.PIN_REQUIRED);
            if (activity != null) {
                AuthenticationManager.Factory.create().startUnlock(activity);
            }
        } else if (request != null) {
            unauthorizedRequests.add(request);
        }
    }

    /**
     * The list is swapped out first, so requests that fail again during the replay go into a fresh
     * list. On failure, every held request is cancelled and state is reset. On success, the
     * requests are replayed only if the session ID is unchanged. For example, saved "A" and
     * current "A" replays them, while current "B" cancels them, resets, logs a session-reset event
     * and opens the home screen.
     */
    public static void handleUnauthorizedLoginResult(Context context, boolean loginSucceeded) {
        List<CernRequest<?>> requests = unauthorizedRequests;
        unauthorizedRequests = new ArrayList<>();

        if (!loginSucceeded) {
            Logger.i("IonCommonResponseHandler", "handleUnauthorizedLoginResult - login failed. clearing requests, logging out.");
            // login was cancelled or failed
            for (CernRequest<?> cernRequest : requests) {
                if (cernRequest != null) {
                    Logger.i("IonCommonResponseHandler", "handleUnauthorizedLoginResult - canceling request: " + cernRequest);
                    cernRequest.cancel();
                }
            }
            reset();
        } else {
            // login succeeded
            String sessionId = IonSecurityRequestHelper.getSessionId();
            // A null savedSessionId, as left by handleStatusCode's 401 branch, always takes the
            // discard path. After a replay, savedSessionId and savedRequestQueue keep their values
            // until reset runs.
            if (savedSessionId != null && savedSessionId.equals(sessionId)) {
                loginInProgress = false;
                Logger.i("IonCommonResponseHandler", "handleUnauthorizedLoginResult - same session ID, running unauthorized requests again");
                for (CernRequest<?> cernRequest : requests) {
                    CernResponseListener cernResponseListener = cernRequest.cernResponseListener;
                    if (cernResponseListener != null) {
                        cernResponseListener.onRequestRestarted(cernRequest);
                    }
                    // Replayed requests go to the application's current queue, not to
                    // savedRequestQueue.
                    IonApplication.instance.getRequestQueue().add(cernRequest);
                }
            } else {
                Logger.i("IonCommonResponseHandler", "handleUnauthorizedLoginResult - different session ID, ignoring previous unauthorized requests");
                for (CernRequest<?> cernRequest : requests) {
                    if (cernRequest != null) {
                        Logger.i("IonCommonResponseHandler", "handleUnauthorizedLoginResult - canceling request: " + cernRequest);
                        cernRequest.cancel();
                    }
                }
                reset();
                IonAuthnCheckpointLogger.logSimpleEvent(context, "SECURITY_SESSION_RESET");
                IonAuthnHelper.launchHomeScreen(context, true);
            }
        }
    }

    /**
     * Clears all login bookkeeping. The filter accepts every request, so everything in the queue
     * saved at login start is cancelled before the reference is dropped.
     */
    public static synchronized void reset() {
        loginInProgress = false;
        unauthorizedRequests = new ArrayList<>();
        if (savedRequestQueue != null) {
            savedRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            savedRequestQueue = null;
        }
        savedSessionId = null;
    }

    /**
     * The copy and the clear happen under the set's lock, so each deferred request is returned by
     * only one call. Order is not defined because the source is a HashSet.
     */
    public static ArrayList<CernRequest> drainDeferredRequests() {
        synchronized (deferredRequests) {
            ArrayList<CernRequest> requests = new ArrayList<>(deferredRequests);
            deferredRequests.clear();
            return requests;
        }
    }

    /**
     * Runs on each connectivity broadcast and acts only when connected. It moves every
     * primaryRequests entry out under the lock, then notifies each listener and re-adds the
     * request to the application queue. It does not unregister itself and does not touch the
     * deferred or secondary requests.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RequestHelper.isNetworkConnected(context)) {
                List<CernRequest> requests = new ArrayList<>();
                synchronized (RequestHelper.primaryRequests) {
                    // Copying and then clearing keeps the lock short. A request that fails offline
                    // again during the replay can be added back to primaryRequests while this loop
                    // iterates over the copy.
                    if (!RequestHelper.primaryRequests.isEmpty()) {
                        requests.addAll(RequestHelper.primaryRequests);
                        RequestHelper.primaryRequests.clear();
                    }
                }

                for (CernRequest<?> request : requests) {
                    CernResponseListener cernResponseListener = request.cernResponseListener;
                    if (cernResponseListener != null) {
                        cernResponseListener.onRequestRestarted(request);
                    }
                    IonApplication.instance.getRequestQueue().add(request);
                }
            }
        }
    }
}
