/*
 * Runs sign-in, unlock, reauthentication, session checks and logout, and turns the current
 * authentication state into the next screen or server request. Most entry points either launch a
 * login or lock activity with a request code and action string, or queue a Volley request whose
 * response or error updates the application's state and the tracker's static state. Static flags
 * (deferredLogin, logoutRequested, checkingSecurity, ssoSession) are shared by every instance and
 * request, and they carry intent from a logout to the next security check. Logout follows a fixed
 * order: logoutAndClear moves to the main thread and sets a logging-out token so only one logout
 * runs, then waits on the login-chain future. completeLogout then optionally deletes the server
 * session, and finishSession resets state, stops the scheduled executors and routes to the
 * session-ended screen. runAuthnLifeCycle passes each authn activity into enforceSecurity, which
 * switches on the state.
 */
package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.security.SSOLogoutDialogClickListener;
import com.ixravio.ion.security.PreferenceToggleListener;
import com.ixravio.ion.security.MultiStepClickListener;
import com.ixravio.ion.security.PermissionActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.cernerpowerchart.inventory.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The SSOAuthenticationManager handles user authentication and session
 * lifecycle using SSO.
 */
@Instrumented
public class SSOAuthenticationManager implements AuthenticationManager, IonResponseHandler {
    private static final String TAG = "SSOAuthenticationManager";

    /**
     * Created lazily by getPinManager and by runAuthnLifeCycle, so it may be null until one of
     * them runs; startUnlock uses PinManager.Factory instead of this field.
     */
    public PinManager pinManager;
    /**
     * Created lazily by getBiometricManager and by runAuthnLifeCycle's enrollment prompt; null
     * until then.
     */
    public BiometricManager biometricManager;

    /**
     * Set by finishSession when no activity is current, so the session-ended screen cannot be
     * shown yet; enforceSecurity's LOGIN_REQUIRED branch consumes and clears it on the next check.
     */
    public static boolean deferredLogin = false;
    /**
     * Raised when the user chooses to log out and passed to finishSession as userLogout; it is
     * cleared only after the session-ended activity has actually been started.
     */
    public static boolean logoutRequested = false;
    /**
     * Re-entry guard for runAuthnLifeCycle: set before enforcement starts, and cleared in this
     * class only by completeLogout and by enforceSecurity when discovery is not yet complete.
     */
    public static boolean checkingSecurity = false;
    /**
     * Cached SSO flag from the stored authn response; null means not loaded yet, and
     * clearAndFinishSession sets it back to null so the next getSessionState call reloads it.
     */
    public static Boolean ssoSession = null;

    /**
     * The constructor casts the Application, so passing one that is not an IonAuthnApplication
     * throws ClassCastException at construction time.
     */
    public final IonAuthnApplication authnApplication;
    /**
     * showLogoutDialog casts this back to PreferenceHelperImpl to read its preferences directly,
     * so it must remain that implementation.
     */
    public final PreferenceHelper preferenceHelper;

    public SSOAuthenticationManager(Application application) {
        authnApplication = (IonAuthnApplication) application;
        preferenceHelper = new PreferenceHelperImpl(application);
    }

    @Override
    public void signIn(final IonActivity activity, String title, boolean unlocking) {
        // The checkpoint event tells an unlock apart from a fresh login, but both take the same
        // login path below.
        if (unlocking) {
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION");
        } else {
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN");
        }
        // forceReset is true, so startLogin skips its activity-type check and always launches the
        // login screen; request code 201 is not 203, so the authentication action is used.
        startLogin(activity, 201, title, unlocking, true);
    }

    @Override
    public void startReauthentication(IonActivity activity, String username) {
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_REAUTHENTICATION");
        // The tracker state is set before anything is launched, so a later isSessionValid call
        // copies REAUTH_REQUIRED into the application even when no new screen is started.
        SSOAuthnStateTracker.setState(AuthnState.REAUTH_REQUIRED);
        // Avoids stacking a second interstitial on top of itself; the state change above still
        // applies in that case.
        if (!(activity instanceof SSOLockInterstitialActivity)) {
            Intent i = new Intent(activity, SSOLockInterstitialActivity.class);
            i.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
            // SINGLE_TOP with REORDER_TO_FRONT reuses an existing interstitial instance instead of
            // creating another one.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivityForResult(i, 203);
        }
    }

    /**
     * Logout action clicked.
     *
     * @param activity  the activity
     * @param cancelListener listener for the cancel button
     */
    public void showLogoutDialog(Context activity, final View.OnClickListener cancelListener) {
        Logger.d2(TAG, "User has selected to log out");
        Logger.d2(TAG, "User has selected to log out");
        // logoutRequested is raised before either branch, so the eventual finishSession reports
        // this as a user-initiated logout whether or not the dialog is shown.
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_USER_INITIATED_LOGOUT");
        logoutRequested = true;
        // The logout reminder preference defaults to true, so the confirmation dialog appears
        // unless the user has switched the reminder off.
        if (((PreferenceHelperImpl) preferenceHelper).preferences.getBoolean(PreferenceHelperImpl.getLogoutReminderKey(), true)) {
            // Continue goes through AuthenticationManager.Factory.create() rather than this
            // instance, then closes the server session as well.
            View.OnClickListener continueListener = v -> AuthenticationManager.Factory.create().logoutAndCloseSession(activity);
            LayoutInflater factory = LayoutInflater.from(activity);
            final View logoutView = factory.inflate(R.layout.dialog_logout_action_inter, null);
            // The dialog is stored in a static field on SSOLogoutActionDialog, where other code
            // can reach and dismiss it.
            SSOLogoutActionDialog.dialog = new AlertDialog.Builder(activity)
                    .setView(logoutView)
                    .create();

            SwitchCompat remindSwitch = (SwitchCompat) logoutView.findViewById(R.id.logout_remind_switch);
            // The switch starts checked to match the preference that led here; toggling it is
            // handed to PreferenceToggleListener.
            remindSwitch.setChecked(true);
            remindSwitch.setOnCheckedChangeListener(new PreferenceToggleListener(activity));
            Button continueButton = (Button) logoutView.findViewById(R.id.logout_continue_button);
            // The second argument tags the button for SSOLogoutDialogClickListener: 0 for continue
            // and 1 for cancel.
            continueButton.setOnClickListener(new SSOLogoutDialogClickListener(continueListener, 0));

            Button cancelButton = (Button) logoutView.findViewById(R.id.logout_cancel_button);
            // cancelListener may be null; userInitiatedLogout passes null.
            cancelButton.setOnClickListener(new SSOLogoutDialogClickListener(cancelListener, 1));

            SSOLogoutActionDialog.dialog.show();
        } else {
            // With the reminder off, logout proceeds at once and includes the server-side session
            // close.
            logoutAndCloseSession(activity);
        }
    }

    @Override
    public boolean isSessionValid() {
        // A session is not valid once the current state is LOGIN_REQUIRED.
        AuthnState authnState = getAuthnState();
        if (authnState == AuthnState.LOGIN_REQUIRED) {
            return false;
        }
        // The tracker's static state can differ from the application's. Any tracker state other
        // than LOGGED_IN wins: if the application says LOGGED_IN and the tracker says
        // PIN_REQUIRED, the application becomes PIN_REQUIRED and this returns false.
        AuthnState tracker = SSOAuthnStateTracker.state;
        if (tracker != AuthnState.LOGGED_IN && authnState != tracker) {
            Logger.d2(TAG, "checkInactivity:" + authnState + " timeoutState:" + tracker);
            authnApplication.setAuthnState(tracker);
        }
        // Re-reads the application's state, so a sync done just above is reflected in the result.
        return isLoggedIn();
    }

    /**
     * Logs out and clears the session.
     *
     * @param activity associated {@link Context}
     */
    @Override
    public void logoutAndCloseSession(Context activity) {
        Logger.d2(TAG, "logout");
        // true asks completeLogout to delete the server session before finishing locally.
        logoutAndClear(activity, true);
        // logoutAndClear may only have posted itself to the main thread or started an asynchronous
        // chain, so this flag is set before the logout actually completes.
        IonAuthnHelper.enabled = true;
    }

    @Override
    public void setCheckingSecurity(final boolean checking) {
        checkingSecurity = checking;
    }

    @Override
    public void userInitiatedLogout(Context context) {
        // No cancel listener is supplied for user-initiated logout.
        showLogoutDialog(context, null);
    }

    @Override
    public void setState(AuthnState authnState) {
        // Only the tracker is updated; the application's state catches up when isSessionValid next
        // syncs it.
        SSOAuthnStateTracker.setState(authnState);
    }

    /**
     * Returns {@code true} if the current state is LOGGED_IN
     */
    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    @Override
    public void lockSession(IonActivity activity) {
        // Only authn activities get a progress dialog here; LockSessionJsonRequest.deliverResponse
        // dismisses it.
        if (activity instanceof IonAuthnActivity) {
            DialogController controller = activity.dialogs;
            if (controller != null) {
                controller.getProgressDialog();
            }
        }
        // POSTs the lock; success moves to PIN_REQUIRED and starts unlock, and errors fall back to
        // SSOIonJsonRequest's retry dialog.
        IonApplication.instance.getRequestQueue().add(new LockSessionJsonRequest(activity));
    }

    @Override
    public void checkSession(IonActivity activity, SessionCheckHandler handler) {
        // GET on the session endpoint; the handler receives status changes or failures from
        // SessionCheckJsonRequest.
        IonApplication.instance.getRequestQueue().add(new SessionCheckJsonRequest(activity, handler, "api/v2/authn/session"));
    }

    /**
     * Locks the server session. On success both the application and the tracker move to
     * PIN_REQUIRED and the unlock flow starts; on error the inherited retry calls performAction,
     * which sends the lock again.
     */
    public static class LockSessionJsonRequest extends SSOIonJsonRequest {

        public LockSessionJsonRequest(IonActivity activity) {
            super(activity, "api/v2/authn/session/lock", "Lock Session", Request.Method.POST);
        }

        /**
         * Sends the session lock request again
         *
         * @param activity the user interface component that presented the prompt for session lock
         */
        @Override
        public void performAction(IonActivity activity) {
            authenticationManager.lockSession(activity);
        }

        /**
         * Requests the start of reauthentication
         *
         * @param response the response wrapping the parsed response entities
         */
        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            // The application instance is cast, so it must be an IonAuthnApplication.
            IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
            AuthnState nextState = AuthnState.PIN_REQUIRED;
            // The application's state changes even when no activity is attached; the tracker and
            // the unlock screen are updated only when one is.
            application.setAuthnState(nextState);
            if (activity != null) {
                if (activity.dialogs != null) {
                    activity.dialogs.dismissProgressDialog();
                }
                SSOAuthnStateTracker.setState(nextState);
                // startUnlock does nothing unless the activity is an IonAuthnActivity.
                authenticationManager.startUnlock(activity);
            }
        }
    }

    /**
     * Returns this manager as its own response handler.
     *
     * @return this manager
     */
    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    @Override
    public BiometricManager getBiometricManager() {
        // Lazy creation without synchronization; runAuthnLifeCycle fills the same field when it
        // needs to prompt enrollment.
        if (biometricManager == null) {
            biometricManager = new IonBiometricManager(IonApplication.instance);
        }
        return biometricManager;
    }

    @Override
    public PinManager getPinManager() {
        if (pinManager == null) {
            pinManager = new IonPinManager(IonApplication.instance);
        }
        return pinManager;
    }

    @Override
    public AuthnState restoreAuthnState(boolean isResuming, boolean syncCookies) {
        // Both parameters are ignored; cookies are initialised and the result is LOGIN_REQUIRED
        // when any client certificate exists, else NO_CERTIFICATE, so restoring never yields
        // LOGGED_IN here.
        CernVolley.initCookies(authnApplication);
        return CertUtil.hasAnyClientCerts() ?
                AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
    }

    @Override
    public void startUnlock(IonActivity activity) {
        // Non-authn activities are ignored silently, with no dialog dismissed and no screen
        // launched.
        if (!(activity instanceof IonAuthnActivity)) {
            return;
        }

        if (activity.dialogs != null) {
            activity.dialogs.dismissProgressDialog();
        }

        // Uses the factory's shared instances rather than this manager's own pinManager and
        // biometricManager fields.
        PinManager pinManager = PinManager.Factory.getInstance();
        // When the session disallows unlock, both biometrics and PIN are skipped and the
        // interstitial is used.
        boolean unlockForSessionAllowed = IonAuthnSessionUtils.isUnlockAllowed();

        if (unlockForSessionAllowed) {
            BiometricManager biometricManager = BiometricManager.Factory.getInstance();

            // Biometrics need both the user setting and a manager instance; success or failure is
            // then handled by IonBiometricManager.
            if (BiometricUtils.isBiometricUnlockEnabled() && biometricManager != null) {
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION_WITH_BIOMETRICS");
                //unlock session by biometrics
                ((IonBiometricManager) biometricManager).authenticate(activity);
                return;
            } else if (pinManager != null) {
                User user = IonAuthnSessionUtils.getCurrentUser();
                // A PIN is offered only to a known user who has one.
                boolean userHasPin = user != null && user.hasPin();
                if (userHasPin) {
                    User currentUser = IonAuthnSessionUtils.getCurrentUser();
                    boolean maxAttemptsExceeded = currentUser != null
                            && currentUser.hasExceededMaxAttempts();
                    // Too many failed PIN attempts skip the PIN screen and fall through to the
                    // interstitial.
                    if (!maxAttemptsExceeded) {
                        //unlock session by pin
                        IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION_WITH_PIN");
                        ((IonPinManager) pinManager).showUnlock(activity);
                        return;
                    }
                }
            }
        }

        //start SSOLockInterstitialActivity to unlock the session
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION");
        // Unlike startReauthentication, this uses the authentication action and marks the screen
        // as unlocking, and it is started without a request code.
        Intent intent = new Intent(activity, SSOLockInterstitialActivity.class);
        intent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
        intent.putExtra(LoginActivity.UNLOCKING_EXTRA, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static SSOSessionState getSessionState(Context context, boolean forceLoad) {
        // The stored response is read only on first use or when forceLoad is set; otherwise the
        // cached flag answers.
        if (ssoSession == null || forceLoad) {
            AuthnResponse response = IonAuthnSessionUtils.loadAuthnResponse(context);
            // With no stored response the cache is left untouched, so a null cache stays null and
            // the next call tries again.
            if (response == null) {
                return SSOSessionState.unknown;
            }
            ssoSession = response.getIsSSOSession();
        }
        return ssoSession ? SSOSessionState.enabled : SSOSessionState.disabled;
    }

    /**
     * unknown is returned only when no authn response has been saved.
     */
    public enum SSOSessionState {
        enabled, disabled, unknown
    }

    /**
     * Attempts to unlock the session using the unlock secret.
     *
     * @param activity the activity to associate with the resulting request
     * @param listener Listens for responses which will be delivered in the response object.
     */
    @Override
    public final void unlockSession(
            IonActivity activity,
            CernResponseListener<CernResponse<JSONObject>> listener) {
        // Only authn activities get a progress dialog before the request is queued.
        if (activity instanceof IonAuthnActivity) {
            if (activity.dialogs != null) {
                activity.dialogs.getProgressDialog();
            }
        }
        // The outcome goes to the caller's listener; errors are also routed through
        // UnlockSessionJsonRequest.deliverError.
        IonApplication.instance.getRequestQueue().add(new UnlockSessionJsonRequest(activity, listener));
    }

    /**
     * POSTs the stored unlock secret as a form body and delivers the parsed JSON to the caller's
     * listener; failures show network or error dialogs on the current activity.
     */
    public static class UnlockSessionJsonRequest extends IonJsonRequest<JSONObject> {

        public final CernResponseListener<CernResponse<JSONObject>> listener;
        public final AuthenticationManager authenticationManager;

        public UnlockSessionJsonRequest(
                IonActivity activity,
                CernResponseListener<CernResponse<JSONObject>> listener) {

            // The body is built once, at construction; with no saved response or no secret it
            // falls back to the bare "secret=" body.
            super("Unlock Session",
                    Request.Method.POST,
                    Uri.parse(IonApplication.instance.getAppId()).buildUpon()
                            .encodedPath("api/v2/authn/session/unlock").build().toString(),
                    listener,
                    (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUnlockSecret() != null)
                            ? ("secret=" + IonAuthnSessionUtils.getAuthnResponse().getUnlockSecret()).getBytes()
                            : "secret=".getBytes(),
                    JSONObject.class,
                    activity);

            // Caching is disabled so every unlock attempt reaches the server.
            setShouldCache(false);
            this.listener = listener;
            authenticationManager = AuthenticationManager.Factory.create();
        }

        /**
         * Retries the unlock request.
         */
        public final DialogInterface.OnClickListener unlockClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Retrying clears IonAuthnHelper.enabled; logoutAndCloseSession is where this
                // class sets it back to true.
                IonAuthnHelper.enabled = false;
                // Retries against the current base activity, which may not be the one that issued
                // the first request.
                authenticationManager.unlockSession(IonActivity.currentIONBaseActivity, listener);
            }
        };

        @Override
        public void deliverError(VolleyError error) {
            // Show an error dialog unless the common handler took care of the error
            if (RequestHelper.hasNoNetworkResponse(error)
                    || RequestHelper.isServerError(error)
                    || !IonCommonResponseHandler.handleVolleyError(this, error)) {
                // The request keeps no activity of its own, so the dialog goes to whichever base
                // activity is current, and nothing is shown if there is none.
                final IonActivity activity = IonActivity.currentIONBaseActivity;
                if (activity != null) {
                    if (activity.dialogs != null) {
                        activity.dialogs.dismissProgressDialog();
                    }
                    MultiStepClickListener tryAgain =
                            new MultiStepClickListener(this, activity);
                    DialogController errorDialog = activity.dialogs;
                    if (errorDialog != null) {
                        // Network failures offer only the generic try-again action; other errors
                        // also offer the unlock retry listener.
                        if (RequestHelper.hasNoNetworkResponse(error)) {
                            errorDialog.createNetworkErrorDialog(tryAgain);
                        } else {
                            errorDialog.createVolleyErrorDialog(error, unlockClickListener, tryAgain);
                        }
                    }
                }
            }
        }
    }

    @Override
    public AuthnState getAuthnState() {
        return authnApplication.getAuthnState();
    }

    /**
     * Launches SSOLoginActivity for a result; the request code both selects the intent action and
     * comes back in onActivityResult.
     */
    public void startLogin(
            IonActivity activity,
            int requestCode,
            String title,
            boolean isUnlocking,
            boolean forceReset) {
        Logger.d2(TAG, "startLogin");
        // Non-positive request codes are rejected, so 0 only logs an error and launches nothing.
        if (requestCode <= 0) {
            Logger.e2(TAG, "requestCode invalid " + requestCode);
            return;
        }
        // Only start the log-in activity when forced or when it is being
        // shown on top of one of the log-in screens.
        if (forceReset || activity instanceof IonAuthnActivity ||
                activity instanceof SSOLoginActivity) {
            Intent intent = new Intent(activity, SSOLoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing login screen forward and removes the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(LoginActivity.TITLE_EXTRA, title);
            intent.putExtra(LoginActivity.UNLOCKING_EXTRA, isUnlocking);

            // Only code 203 selects reauthentication; any other positive code, such as signIn's
            // 201, uses the authentication action.
            String action = requestCode == 203 ?
                            "com.ixravio.ion.security.REAUTHENTICATION_ACTION" :
                            "com.ixravio.ion.security.AUTHENTICATION_ACTION";
            intent.setAction(action);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Logs out on the client only
     *
     * @param activity Activity that triggered the logout
     */
    @Override
    public void logout(IonActivity activity) {
        Logger.d2(TAG, "logoutClientOnly");
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGOUT");
        // false skips the server-side delete; completeLogout goes straight to finishSession with
        // the current tenant and user.
        logoutAndClear(activity, false);
    }

    @Override
    public void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State nextState) {
        boolean first = false;
        // The static flag makes only the first authn activity in the process initialise device
        // storage, and subprocesses skip it.
        if (!IonAuthnActivity.isFirstActivityAccessSet) {
            IonAuthnActivity.isFirstActivityAccessSet = true;
            first = true;
        }
        if (first && !ProcessUtil.isSubProcess(IonApplication.instance)) {
            DeviceStorageUtil.getInstance().initialize(activity);
        }
        boolean finished = false;
        // A background logout is enforced only while an authn response is still cached; otherwise
        // the lifecycle continues normally and this flag is not cleared here.
        if (IonAuthnApplication.backgroundLogoutFlag) {
            Logger.d2(TAG, "Due to backgroundLogoutEvent, going straight to enforcing authnstate = " + getAuthnState().name());
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                logoutAndClear(activity, true);
                finished = true;
            }
        }

        if (finished) {
            return;
        }

        // A finishing activity is just marked unauthenticated, with no screens or requests
        // started.
        if (activity.isFinishing()) {
            Logger.i(TAG, "runAuthnLifeCycle:isFinishing");
            activity.authenticated = false;
            return;
        }
        // Example with LOGGED_IN: ordinal 0 only fires onAuthnCreate once; ordinal 1 also runs the
        // one-time start work (PIN wizard, biometric enrollment) but leaves authenticated false;
        // ordinal 2 or higher keeps authenticated true.
        if (getAuthnState() == AuthnState.LOGGED_IN) {
            activity.authenticated = true;
            if (!activity.authnCreate) {
                activity.authnCreate = true;
                activity.onAuthnCreate();
            }
            if (nextState.ordinal() >= 1) {
                if (!activity.authnStart) {
                    activity.authnStart = true;
                    // The PIN wizard request is consumed, so it is shown at most once per request.
                    if (activity.showPinWizard) {
                        activity.showPinWizard = false;
                        if (pinManager == null) {
                            pinManager = new IonPinManager(IonApplication.instance);
                        }
                        ((IonPinManager) pinManager).showPinWizard(activity);
                    }
                    // Enrollment is prompted only on API 28 or newer, on hardware that supports
                    // biometrics, and when the utilities say enrollment should be offered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            && BiometricUtils.isBiometricSupported(IonApplication.instance.getApplicationContext())
                            && BiometricUtils.shouldPromptEnrollment()) {
                        if (biometricManager == null) {
                            biometricManager = new IonBiometricManager(IonApplication.instance);
                        }
                        ((IonBiometricManager) biometricManager).promptEnrollment(activity);
                    }
                }
            }
            if (nextState.ordinal() < 2) {
                activity.authenticated = false;
            }
        } else {
            // When not logged in, platform activities hide the splash while other activities show
            // it until enforcement navigates away.
            if (activity instanceof IonPlatformActivity) {
                activity.hideSplash();
            } else {
                activity.showSplash();
            }
            activity.authenticated = false;
        }

        // Ordinal 0 ends here, before any progress dialog, permission check or security
        // enforcement.
        if (nextState.ordinal() < 1) {
            return;
        }
        if (!(activity instanceof IonPlatformActivity)) {
            DialogController controller = activity.dialogs;
            if (controller != null) {
                controller.getProgressDialog();
            }
        }
        Logger.d2(TAG, "enforceSecurity: Enforcing");
        // During a logout the splash and progress stay up; finishSession hides them once the
        // logout completes.
        if (IonSessionUtils.hasLoggingOutToken()) {
            Logger.d2(TAG, "enforceSecurity: isLoggingOut is true");
            activity.showSplash();
            activity.dialogs.getProgressDialog();
            return;
        } else if (checkingSecurity) {
            Logger.d2(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
            return;
        } else {
            checkingSecurity = true;
        }

        // Missing runtime permissions send the user to PermissionActivity, and enforcement does
        // not run on this pass.
        List<String> permissions = PermissionUtils.getMissingPermissions(activity);
        if (!permissions.isEmpty()) {
            activity.startActivity(new Intent(activity, PermissionActivity.class));
            return;
        }
        // The state may drop to LOGIN_REQUIRED when tenant or session id is missing; storing it in
        // the application means enforceSecurity acts on the downgraded value.
        AuthnState authnState = getCurrentAuthnState();
        authnApplication.setAuthnState(authnState);
        // For states that still have a session, the server check runs asynchronously, while
        // enforceSecurity below acts immediately on the current state.
        if (authnState != AuthnState.NO_CERTIFICATE &&
                authnState != AuthnState.LOGIN_REQUIRED) {
            activity.dialogs.getProgressDialog();
            IonSessionHelper.checkSession(activity, new SSOSessionCheckHandler(this, activity));
        }

        enforceSecurity(activity);
    }

    /**
     * Falls back to LOGIN_REQUIRED when there is no provisioned tenant or no session id; for
     * example, a stored LOGGED_IN with no session id yields LOGIN_REQUIRED.
     */
    public AuthnState getCurrentAuthnState() {
        if (IonAuthnSessionUtils.getProvisionedTenant() == null ||
                IonSecurityRequestHelper.getSessionId() == null) {
            return AuthnState.LOGIN_REQUIRED;
        }
        return getAuthnState();
    }

    /**
     * Clear session and remove all associated dynamic cookies
     *
     * @param activity  Activity to return to after clear
     * @param callClose whether to close the session on the server
     */
    public final void logoutAndClear(final Context activity, final boolean callClose) {
        // Re-posts itself to the main looper, so UI work and the logging-out token check-and-set
        // always run on the main thread, one call at a time.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    logoutAndClear(activity, callClose);
                }
            });
            return;
        }

        // Resets the common response handler before the new logout starts.
        IonCommonResponseHandler.reset();
        Logger.d2(TAG, "logoutAndClear");
        // The splash and progress are shown even on repeat calls that stop at the token check
        // below.
        Activity activeActivity = authnApplication.getCurrentActivity();
        if (activeActivity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) activeActivity;
            ionActivity.showSplash();
            ionActivity.dialogs.getProgressDialog();
        }

        if (IonSessionUtils.getLoggingOutToken() != null) {
            // The logout action is only invoked once, even if logoutAndClear is
            // called more than once: a non-null loggingOutToken means a logout
            // is already in progress.
            return;
        }
        // The random token only marks a logout as in progress; hasLoggingOutToken checks elsewhere
        // key off its presence.
        String uuid = UUID.randomUUID().toString();
        IonSessionUtils.setLoggingOutToken(uuid);
        // The logout proceeds only if this future completes with true.
        ListenableFuture<Boolean> logoutResult = IonAuthnHelper.runLoginChain();
        // The listener runs on the UIExecutor once the future completes.
        logoutResult.addListener(new LogoutFutureListener(this, logoutResult, activity, callClose), new UIExecutor());
    }

    /**
     * Turns the login-chain result into either completeLogout or an abandoned logout. A false or
     * null result, an interruption or an execution failure clears the token and dismisses
     * progress, leaving the session as it was.
     */
    private class LogoutFutureListener implements Runnable {

        private final Context activity;
        private final boolean callClose;
        private final ListenableFuture<Boolean> logoutResult;
        private final SSOAuthenticationManager authnManager;

        LogoutFutureListener(SSOAuthenticationManager authnManager, ListenableFuture<Boolean> logoutResult, Context activity, boolean callClose) {
            this.logoutResult = logoutResult;
            this.activity = activity;
            this.callClose = callClose;
            this.authnManager = authnManager;
        }

        @Override
        public void run() {
            boolean result = false;
            try {
                // Boolean.TRUE.equals treats a null result as false; get() does not wait, because
                // the listener runs only after the future is done.
                result = Boolean.TRUE.equals(logoutResult.get());
            } catch (InterruptedException | ExecutionException e) {
                Logger.i(TAG, "failure: " + e.getMessage());
            }
            if (!result) {
                // Clearing the token lets a later logout attempt start again.
                IonSessionUtils.setLoggingOutToken(null);
                IonActivity currentActivity = IonActivity.currentIONBaseActivity;
                if (currentActivity != null && currentActivity.dialogs != null) {
                    currentActivity.dialogs.dismissProgressDialog();
                }
                return;
            }

            authnManager.completeLogout(activity, callClose);
        }
    }

    public final void completeLogout(final Context activity, final boolean callClose) {
        Logger.d2(TAG, "completeLogout");
        // Clearing the guard lets the next runAuthnLifeCycle enforce security again after logout.
        setCheckingSecurity(false);

        // The server delete is attempted, but every outcome calls clearAndFinishSession, so the
        // local logout finishes even when the request fails. Only onResponse passes the body on;
        // finishSession reads follow_up_url from it.
        if (callClose) {
            // Attempt to close session, but continue if closing throws an error
            closeSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onResponse(CernResponse<String> response) {
                    Logger.d2(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    clearAndFinishSession(SSOAuthenticationManager.this, activity, response.data);
                }

                @Override
                public void onNoContent(CernResponse<String> response) {
                    Logger.d2(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    clearAndFinishSession(SSOAuthenticationManager.this, activity, null);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    final IonActivity currentActivity = IonActivity.currentIONBaseActivity;
                    if (currentActivity != null) {
                        IonAuthnCheckpointLogger.logSimpleEvent(currentActivity, "LOGOUT_REQUEST_FAILED");
                    }
                    CernVolley.logVolleyError("error deleting session", error);
                    clearAndFinishSession(SSOAuthenticationManager.this, activity, null);
                }
            });
        } else {
            // Without the server close, finishSession runs directly with the current tenant and
            // user, so clearAndFinishSession's session, SSO-flag and cookie clearing is not done
            // on this path.
            finishSession(activity, null, IonAuthnSessionUtils.getProvisionedTenant(),
                    IonAuthnSessionUtils.getCurrentUser(), logoutRequested);
        }
    }

    @Override
    public void closeSession(CernResponseListener<CernResponse<String>> listener) {
        // The tenant comes from the provisioning workflow, not from getProvisionedTenant.
        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();

        if (provisionedTenant != null) {
            // Status polling stops before the delete, so it does not race with the session
            // removal.
            SSOAuthnStateTracker.setStatusPolling(false);
            String requestUrl = Uri.parse(IonSecurityRequestHelper.getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId))
                    .buildUpon()
                    .encodedPath("api/v2/authn/session")
                    .build()
                    .toString();

            // The delete goes to the tenant's region host, not to the app id host that the other
            // requests use.
            IonSessionHelper.deleteSession(requestUrl, listener);
        } else if (listener != null) {
            // With no tenant, the error callback receives null, so completeLogout still reaches
            // clearAndFinishSession; a null listener means nothing happens.
            listener.onErrorResponse(null);
        }
    }

    /**
     * Request for making calls to the SSO-enabled ION server
     */
    public static class SSOIonJsonRequest extends IonJsonRequest<JsonObject> {
        public final AuthenticationManager authenticationManager;
        public final IonActivity activity;
        public final DialogInterface.OnClickListener clickListener;

        public SSOIonJsonRequest(IonActivity activity, String path, String description, int method) {
            // Built from the app id with an encoded path, with no listener and no body; subclasses
            // receive results by overriding deliverResponse.
            super(
                    description,
                    method,
                    Uri.parse(IonApplication.instance.getAppId()).buildUpon().encodedPath(path).build().toString(),
                    null,
                    null,
                    JsonObject.class,
                    IonApplication.instance
            );

            // Session calls are not cached.
            setShouldCache(false);
            this.authenticationManager = AuthenticationManager.Factory.create();
            // Used as the extra action in error dialogs and as the session-reset dialog's listener
            // in SessionCheckJsonRequest.
            this.clickListener = new MultiStepClickListener(this, activity);
            this.activity = activity;
        }

        /**
         * Repeats the action behind this request
         *
         * @param activity the user interface component that presented the prompt
         */
        public void performAction(IonActivity activity) {
            throw null;
        }

        @Override
        public void deliverError(VolleyError error) {
            // Same rule as the unlock request: no network response or a server error always shows
            // a dialog, and other errors do so only when the common handler declines them.
            if (RequestHelper.hasNoNetworkResponse(error)
                    || RequestHelper.isServerError(error)
                    || !IonCommonResponseHandler.handleVolleyError(this, error)) {
                // Dialogs are skipped when the activity is missing, finishing or has no
                // controller.
                if (activity != null && !activity.isFinishing() && activity.dialogs != null) {
                    activity.dialogs.dismissProgressDialog();
                    DialogInterface.OnClickListener tryAgain =
                            (dialog, which) -> performAction(activity);
                    if (RequestHelper.hasNoNetworkResponse(error)) {
                        activity.dialogs.createNetworkErrorDialog(tryAgain);
                    } else {
                        activity.dialogs.createVolleyErrorDialog(error, clickListener, tryAgain);
                    }
                }
            }
        }
    }

    @Override
    public boolean openLoginPage(final IonActivity activity) {
        List<ProvisionedTenant> currentTenantRegions = ProvisionedTenantStore.getTenants();
        Map<ProdRegionKey, String> uniqueRegionUrls = new HashMap<>();

        // Each tenant's region goes into the map, which deduplicates them by ProdRegionKey. When
        // no default URL exists, the first tenant's URL becomes the login URL and that tenant is
        // not listed. Example: no default, tenants A and B → login goes to A's region and only B
        // is listed.
        String legacyLoginUrl = IonSecurityRequestHelper.getRegionUrl();

        for (ProvisionedTenant provisionedTenant : currentTenantRegions) {
            boolean prod = provisionedTenant.prod;
            String regionId = provisionedTenant.regionId;
            if (legacyLoginUrl == null) {
                legacyLoginUrl = IonSecurityRequestHelper.getRegionUrl(prod, regionId);
            } else {
                // Keys compare region ids ignoring case, so two tenants in the same prod flag and
                // region produce one entry.
                ProdRegionKey regionKey = new ProdRegionKey(prod, regionId);
                String tenantRegionUrl = IonSecurityRequestHelper.getRegionUrl(prod, regionId);
                uniqueRegionUrls.put(regionKey, tenantRegionUrl);
            }
        }

        if (legacyLoginUrl != null) {
            final Collection<String> regionUrls = uniqueRegionUrls.values();
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGIN_SCREEN_DISPLAYED");
            // A hand-built ACTION_VIEW intent carrying Custom Tabs extras; the EXTRA_SESSION key,
            // even with a null binder, is what marks the intent as a custom tab request.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (!intent.hasExtra(CustomTabsIntent.EXTRA_SESSION)) {
                Bundle extras = new Bundle();
                extras.putBinder(CustomTabsIntent.EXTRA_SESSION, null);
                intent.putExtras(extras);
            }
            intent.putExtra(CustomTabsIntent.EXTRA_ENABLE_INSTANT_APPS, true);
            Bundle startAnimationBundle = new Bundle();
            intent.putExtras(startAnimationBundle);
            intent.putExtra(CustomTabsIntent.EXTRA_SHARE_STATE, CustomTabsIntent.SHARE_STATE_DEFAULT);
            // CLEAR_TOP removes activities above an existing target when the tab is relaunched.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Uri legacyRegionUri = Uri.parse(legacyLoginUrl);
            // encodedPath replaces any path already on the legacy URL.
            Uri.Builder loginUri = legacyRegionUri.buildUpon().encodedPath("api/v2/authn/login");

            String regionsDelim = null;
            // Each region URL is reduced to host or host:port, and unparsable or hostless URLs are
            // skipped. Example: host h1 on port 8443 and host h2 with no port give "h1:8443;h2".
            for (String uriString : regionUrls) {
                Uri uri;
                String hostPort;

                try {
                    uri = Uri.parse(uriString);
                } catch (Exception e) {
                    Logger.i("SSOLoginManager", "Url not able to be parsed. " + e.getMessage());
                    continue;
                }

                String host = uri.getHost();
                if (host != null) {
                    StringBuilder stringBuilder = new StringBuilder(host);
                    // Uri.getPort returns -1 when no port is given, so only explicit ports are
                    // appended.
                    if (uri.getPort() > 0) {
                        stringBuilder.append(":");
                        stringBuilder.append(uri.getPort());
                    }

                    hostPort = stringBuilder.toString();
                } else {
                    continue;
                }
                if (regionsDelim == null) {
                    regionsDelim = hostPort;
                } else {
                    // StringUtils.join over varargs concatenates with no separator, hence the
                    // explicit ";" element.
                    regionsDelim = StringUtils.join(regionsDelim, ";", hostPort);
                }
            }

            if (regionsDelim != null) {
                // The regions parameter is added only when at least one host survived parsing.
                loginUri.appendQueryParameter("regions", regionsDelim);
            }
            // os and appId are always sent so the server can tell the platform and calling app.
            loginUri.appendQueryParameter("os", "android").appendQueryParameter("appId", activity.getPackageName());
            intent.setData(loginUri.build());
            ContextCompat.startActivity(activity, intent, null);

            if (activity.dialogs != null) {
                // Open dialogs are dismissed once the browser has been launched.
                activity.dialogs.dismissAll();
            }
            return true;
        }

        return false;
    }

    /**
     * Map key for a region: equality uses the prod flag and the region id ignoring case, and
     * hashCode lowercases with Locale.ROOT so equal keys always hash equally.
     */
    public static class ProdRegionKey {
        public final boolean prod;
        public final String regionId;

        public ProdRegionKey(boolean prod, String regionId) {
            this.prod = prod;
            this.regionId = regionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof ProdRegionKey)) {
                return false;
            }

            ProdRegionKey that = (ProdRegionKey) o;

            if (prod != that.prod) {
                return false;
            }

            return regionId.equalsIgnoreCase(that.regionId);
        }

        @Override
        public int hashCode() {
            // Example: prod true and region "R1" give 31 × (10 + "r1".hashCode()); the non-prod
            // key for the same region gives 31 × "r1".hashCode().
            int result = (prod ? 1 : 0) * 10;
            result = 31 * (result + regionId.toLowerCase(Locale.ROOT).hashCode());
            return result;
        }
    }

    /**
     * Checks the server session and updates the cached PIN and unlock restriction data, then
     * reports status to the handler. Session-not-found errors go only to the common handler.
     */
    public static class SessionCheckJsonRequest extends SSOIonJsonRequest {

        public final SessionCheckHandler handler;

        public SessionCheckJsonRequest(IonActivity activity, SessionCheckHandler handler, String path) {
            super(activity, path, "Session check", Request.Method.GET);
            this.handler = handler;
        }

        @Override
        public void performAction(IonActivity activity) {
            // Retry re-queues a check through the manager with the same handler.
            this.authenticationManager.checkSession(activity, handler);
        }

        @Override
        public void deliverError(VolleyError error) {
            Logger.log(Log.INFO, TAG, "Failed to check session ...", error);
            // Status 419 is treated as a missing session: it goes to the common handler only, with
            // no handler callback or dialog.
            final int SESSION_NOT_FOUND = 419;

            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == SESSION_NOT_FOUND) {
                IonCommonResponseHandler.handleVolleyError(this, error);
                return;
            }

            // The handler always gets onFailure first. The generic error dialog follows only if it
            // declines, the user is not already logged out or missing a certificate, and no logout
            // is in progress or pending.
            boolean handled = handler.onFailure();
            AuthnState state = authenticationManager.getAuthnState();

            if (!handled
                    && state != AuthnState.LOGIN_REQUIRED
                    && state != AuthnState.NO_CERTIFICATE
                    && !IonSessionUtils.hasLoggingOutToken()
                    && !SSOAuthzManager.logoutPending) {
                super.deliverError(error);
            }
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            // A response with no data counts as an invalid session, and the reset dialog uses the
            // request's click listener.
            if (response == null || response.data == null) {
                Logger.w(TAG, "No valid session. Received check session response with no data.  Logging out...");
                if (activity != null) {
                    activity.dialogs.createSessionResetDialog(clickListener);
                }
                return;
            }
            JsonObject sessionResponseJson = null;
            Logger.d2(TAG, "check session response: " + response.data);

            JsonObject data = response.data;
            if (data != null) {
                sessionResponseJson = data;

                // userHasPin may be the string "unknown": that marks the PIN service as down on
                // the current user and saves the response; any other value is read as a boolean.
                if (sessionResponseJson.has("userHasPin")) {
                    if (sessionResponseJson.get("userHasPin").getAsString().equals("unknown")) {
                        IonApplication application = IonApplication.instance;
                        User user = IonAuthnSessionUtils.getCurrentUser();
                        if (user != null) {
                            user.setPinServiceDown(true);
                            IonAuthnSessionUtils.saveAuthnResponse(application, IonAuthnSessionUtils.getAuthnResponse());
                        }
                        Logger.d2(TAG, "session pinServiceDown " + true);
                    } else {
                        boolean hasPin = sessionResponseJson.get("userHasPin").getAsBoolean();
                        IonAuthnSessionUtils.setHasPin(IonApplication.instance, hasPin);
                        Logger.d2(TAG, "session hasPin = " + hasPin);
                    }
                }

                if (handler != null) {
                    // A missing unlockRestrictionMode gives null and a missing
                    // timeRemainingForUnlock defaults to 31; the restriction is applied and saved
                    // before status is reported.
                    String mode = sessionResponseJson.has("unlockRestrictionMode") ? sessionResponseJson.get("unlockRestrictionMode").getAsString() : null;
                    int time = sessionResponseJson.has("timeRemainingForUnlock") ? sessionResponseJson.get("timeRemainingForUnlock").getAsInt() : 31;
                    AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();

                    IonAuthnSessionUtils.applyUnlockRestriction(authnResponse, mode, time);

                    IonAuthnSessionUtils.saveAuthnResponse(IonApplication.instance, authnResponse);

                    // status must name a SessionCheckHandler.Status constant, or valueOf throws
                    // IllegalArgumentException.
                    if (sessionResponseJson.has("status")) {
                        String statusString = sessionResponseJson.get("status").getAsString();
                        handler.onStatusChanged(SessionCheckHandler.Status.valueOf(statusString));
                    }
                }
            } else {
                Logger.w(TAG, "No valid session. Logging out...");
                if (activity != null) {
                    activity.dialogs.createSessionResetDialog(clickListener);
                }
            }
        }
    }

    /**
     * Clears local session data after a logout and then finishes it. Tenant, user and response are
     * read before clearSession runs and are passed to finishSession explicitly.
     */
    public static void clearAndFinishSession(SSOAuthenticationManager manager, final Context context, String data) {
        Logger.i(TAG, "clearAndFinishSession()");
        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
        User user = IonAuthnSessionUtils.getCurrentUser();
        AuthnResponse response = IonAuthnSessionUtils.getAuthnResponse();
        if (response != null) {
            // The session id is published on IonAuthnSessionUtils only while finishSession runs,
            // then reset to null.
            IonAuthnSessionUtils.sessionId = response.getSessionId();
        }
        IonSessionUtils.clearSession(IonApplication.instance);
        // Forces getSessionState to reload the SSO flag for the next session.
        ssoSession = null;
        CernVolley.clearSessionCookie(IonApplication.instance);
        // The webview's cookies are refreshed after the session cookie is cleared.
        CookieUtil.copyCookiesToWebview(IonApplication.instance);

        manager.finishSession(context, data, provisionedTenant, user, logoutRequested);
        IonAuthnSessionUtils.sessionId = null;
    }

    public final void finishSession(
            Context activity,
            String content,
            ProvisionedTenant provisionedTenant,
            User user,
            boolean userLogout) {
        Logger.d2(TAG, "finishSession");
        // Clears the provisioning workflow status before any state changes.
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(null);

        // The tracker's class monitor guards the logout state change; the nested lock on the same
        // class re-enters the same monitor, which Java allows.
        synchronized (SSOAuthnStateTracker.class) {
            Logger.d2("SSOAuthnStateTracker", "onUserLogout");
            IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
            application.clearSessionCookie();
            SSOAuthzManager.logoutPending = false;
            // With a tenant and user, the state drops to LOGIN_REQUIRED, an inactivity broadcast
            // goes out, and both scheduled executors stop. Without them, the stored session is
            // simply cleared.
            if (provisionedTenant != null && user != null) {
                // The assignment expression sets the tracker first and then passes the same value
                // to the application.
                application.setAuthnState(SSOAuthnStateTracker.state = AuthnState.LOGIN_REQUIRED);
                // The permission string on sendBroadcast limits delivery to receivers that hold
                // it.
                application.sendBroadcast(SharedInactivityReceiver.createUserBroadcast(user.getUsername(),
                        user.getOpenId(), provisionedTenant.tenantId, false), "com.ixravio.ion.INACTIVITY");
                synchronized (SSOAuthnStateTracker.class) {
                    ScheduledExecutorService executor = SSOAuthnStateTracker.executor;
                    if (executor != null) {
                        executor.shutdown();
                        SSOAuthnStateTracker.executor = null;
                    }
                }
                synchronized (SSOActivityTransmitter.class) {
                    ScheduledExecutorService executor = SSOActivityTransmitter.executor;
                    if (executor != null) {
                        executor.shutdown();
                        SSOActivityTransmitter.executor = null;
                    }
                }
            } else {
                Logger.d2("SSOAuthnStateTracker", "onUserLogout: no user logged in!");
                IonSessionUtils.clearSession(application);
            }
        }
        // Without a tenant, the certificate check uses prod true and a null region.
        boolean prod;
        String regionId;
        if (provisionedTenant != null) {
            prod = provisionedTenant.prod;
            regionId = provisionedTenant.regionId;
        } else {
            prod = true;
            regionId = null;
        }
        // This overrides the state set above: a missing matching certificate turns it into
        // NO_CERTIFICATE.
        authnApplication.setAuthnState(CertUtil.hasClientCert(prod, regionId) ?
                AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE);
        // With no current activity, the session-ended screen is deferred to enforceSecurity, and
        // logoutRequested is kept for that later call.
        if (authnApplication.getCurrentActivity() != null) {
            IonAuthnHelper.startSessionEndedActivity(activity, provisionedTenant, userLogout);
            logoutRequested = false;
        } else {
            deferredLogin = true;
        }
        Logger.d2(TAG, "finishSession: resetting logging out token");
        // Resetting the token ends the in-progress logout, so later logouts and enforceSecurity
        // can proceed.
        IonSessionUtils.setLoggingOutToken(null);
        final Activity activeActivity = authnApplication.getCurrentActivity();
        if (activeActivity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) activeActivity;
            ionActivity.hideSplash();
            if (ionActivity.dialogs != null) {
                ionActivity.dialogs.dismissProgressDialog();
            }
        }

        // Content arrives only from a successful server delete; a follow_up_url in it is opened in
        // SSOLogoutActivity, provided an activity is active.
        if (content != null) {
            JsonObject sessionResponseJson = GsonInstrumentation.fromJson(new Gson(), content, JsonObject.class);
            if (sessionResponseJson.has("follow_up_url")) {
                String ssoLogoutUrl = sessionResponseJson.get("follow_up_url").getAsString();
                if (ssoLogoutUrl != null && activeActivity != null) {
                    Intent logoutIntent = new Intent(activeActivity, SSOLogoutActivity.class);
                    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    logoutIntent.putExtra(SSOLogoutActivity.FOLLOWUP_URL_EXTRA, ssoLogoutUrl);
                    activeActivity.startActivityForResult(logoutIntent, 0);
                }
            }
        }
    }

    @Override
    public boolean handleResponse(int statusCode, IonActivity activity) {
        // Status codes are delegated to the shared common response handler.
        return IonCommonResponseHandler.handleStatusCode(statusCode, activity);
    }

    @Override
    public void startDeprovisioningLogin(IonActivity activity) {
        Logger.d2(TAG, "deprovisioningLogin");
        Intent intent = new Intent(activity, SSOLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("COMPLETE_LOGIN", false);
        activity.startActivityForResult(intent, 202);
    }

    @Override
    public void onUserActivity(Context context) {
        // Each user activity starts the transmitter; finishSession shuts down its executor on
        // logout.
        SSOActivityTransmitter.start();
    }

    /**
     * Checks the current {@link AuthnState} and starts the appropriate Activity
     * to move the user forward.
     *
     * @param activity the started {@link IonActivity}
     */
    @Override
    public void enforceSecurity(final IonActivity activity) {
        // Fails fast if device storage has not been initialised; runAuthnLifeCycle initialises it
        // for the first activity.
        Objects.requireNonNull(DeviceStorageUtil.getInstance());
        // Enforcement waits for discovery unless the device is legacy Android; until then the
        // guard is cleared so a later lifecycle pass can try again.
        boolean discoveryCompleted = DeviceStorageUtil.isLegacyAndroid() || !DeviceStorageUtil.firstLoad;
        if (discoveryCompleted) {
            if (IonSessionUtils.hasLoggingOutToken()) {
                // A logout is in progress; navigation happens as part of it.
                Logger.d2(TAG, "enforceSecurity: in the process of logging out.");
                return;
            }
            switch (getAuthnState()) {
                // Logged in: platform activities finish, the splash and progress are hidden, and
                // the tracker is synced to LOGGED_IN.
                case LOGGED_IN:
                    if (activity instanceof IonPlatformActivity) {
                        activity.finish();
                    }
                    if (activity.dialogs != null) {
                        activity.hideSplash();
                        activity.dialogs.dismissProgressDialog();
                    }
                    SSOAuthnStateTracker.setState(AuthnState.LOGGED_IN);
                    activity.hideSplash();
                    break;

                // Three cases in order: a cached response means a full logout with server close; a
                // deferred login shows the session-ended screen; otherwise the user goes to
                // getting started (no tenants) or tenant management.
                case LOGIN_REQUIRED:
                    Logger.d2(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                    if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                        // A cached login response means the session has to be cleared
                        logoutAndClear(activity, true);
                    } else if (deferredLogin) {
                        // Clears the deferral so the session-ended screen is shown only once.
                        deferredLogin = false;
                        IonAuthnHelper.startSessionEndedActivity(activity, IonAuthnSessionUtils.getProvisionedTenant(), logoutRequested);
                        logoutRequested = false;
                    } else {
                        if (activity instanceof IonPlatformActivity) {
                            activity.finish();
                        }
                        if (ProvisionedTenantStore.getTenants().isEmpty()) {
                            IonAuthnHelper.startGettingStarted(activity);
                        } else {
                            // The tenant screen is shown with the helper re-enabled.
                            IonAuthnHelper.enabled = true;
                            Logger.d2(TAG, "startBadgeScreen");
                            Intent intent = new Intent(activity, TenantManagementActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                        }
                    }
                    break;

                case PIN_REQUIRED:
                    Logger.d2(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                    // Platform activities do not start an unlock.
                    if (!(activity instanceof IonPlatformActivity)) {
                        startUnlock(activity);
                    }
                    break;

                case NO_CERTIFICATE:
                    Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                    IonAuthnHelper.startGettingStarted(activity);
                    break;

                case REAUTH_REQUIRED:
                    Logger.d2(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                    startReauthentication(activity, null);
                    break;

                // A pending authentication only keeps the progress dialog up.
                case AUTH_PENDING:
                    if (activity.dialogs != null) {
                        activity.dialogs.getProgressDialog();
                    }
                    break;

                // Any state not listed above gets a session-reset dialog whose button only
                // dismisses it.
                default:
                    Logger.d2(TAG, "enforceSecurity: AuthnState = default");
                    Logger.w(TAG, "No valid session. Logging out...");
                    activity.dialogs.createSessionResetDialog((dialog, which) -> dialog.dismiss());
                    break;
            }
        } else {
            Logger.d2(TAG, "enforceSecurity: Discovery not yet completed");
            checkingSecurity = false;
        }
    }
}
