/*
 * Runs a single-sign-on login as a bridge activity. On its first resume it starts the tenant's
 * login request and clears its own intent, and later resumes decide the outcome from whatever
 * intent is current at that point. A FINISH_ACTION intent carrying a code is exchanged for a
 * session through SSOLoginManager.createSession. The reply lands in SSOResponseListenerImpl, which
 * saves the session, sets the activity result and finishes. Launches from the unlock path instead
 * ask the server for the session status and finish with RESULT_OK only when it reports unlocked.
 * Each path that finishes here sets a result first, so the caller can tell success from NO_RESULT.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.cernerpowerchart.inventory.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SSOLoginActivity extends IonActivity {
    /**
     * Result code returned when the login did not succeed or was abandoned; its value 0 is the
     * same as Activity.RESULT_CANCELED.
     */
    public static final int NO_RESULT = 0;

    /**
     * Error or retry dialog currently on screen, kept so that onResume can dismiss it before it
     * starts a fresh login request.
     */
    public AlertDialog dialog;
    /**
     * Action of the launching intent, captured in onCreate; when it is REAUTHENTICATION_ACTION,
     * the success paths also call handleUnauthorizedLoginResult.
     */
    public String action;
    /**
     * Passed on to SSOResponseListenerImpl: true makes the reply save the session and complete the
     * login, while false only records the username in the result intent.
     */
    public boolean completeLogin;
    /**
     * True when the activity was launched with LoginActivity.UNLOCKING_EXTRA; it switches onResume
     * to a server session check and makes startLoginRequest use the reauth endpoint.
     */
    public boolean fromLoginActivity;

    /**
     * Cancels the login; a provisioned tenant gets a forced logout, otherwise the authentication manager handles it.
     */
    public final void cancelLogin() {
        // The cancelled result is set before any logout work, so the caller sees NO_RESULT even
        // though this method does not finish the activity itself.
        setResult(NO_RESULT);
        // Passing zero for both resources turns off the transition animation.
        overridePendingTransition(0, 0);
        // The in-progress flag is cleared only when no session has been saved yet; if a response
        // is saved, the flag is left as it is.
        if (IonAuthnSessionUtils.getAuthnResponse() == null) {
            IonCommonResponseHandler.loginInProgress = false;
        }
        // With a provisioned tenant, the logout goes to that tenant's region URL, and
        // SSOForceLogoutActivity is started for a result with request code 99.
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        if (tenant != null) {
            SSOLoginManager.forceLogout(this, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
        } else {
            ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().enforceSecurity(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result codes 11 and 13 are acted on below; any other result leaves the activity
        // open, so the onResume that follows decides the outcome.
        super.onActivityResult(requestCode, resultCode, intent);

        // log result
        Logger.d2("SSOLoginActivity", "onActivityResult request code = " + requestCode + " result code = " + resultCode);

        // if a forced logout occurred during the login process, complete login activity
        if (resultCode == 11 || resultCode == 13) {
            Logger.d2("SSOLoginActivity", "An SSO forced logout occurred");
            setResult(NO_RESULT);
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.d2("SSOLoginActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Set up startup processing
        final Intent intent = getIntent();
        // When there is no intent, the fields keep their Java defaults: completeLogin and
        // fromLoginActivity are both false.
        if(intent != null) {
            // Is the login complete or pending?
            completeLogin = intent.getBooleanExtra("COMPLETE_LOGIN", true);
            // When the intent has no COMPLETE_LOGIN extra, completeLogin falls back to true; a
            // missing unlocking extra gives false, and action is null when the intent has none.
            action = getIntent().getAction();
            fromLoginActivity = getIntent().getBooleanExtra(LoginActivity.UNLOCKING_EXTRA, false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the onResume that follows see the new one, for example
        // a FINISH_ACTION carrying the code; without this, getIntent would still return the old
        // intent or null.
        setIntent(intent);
    }

    @Override
    public void onResume() {

        Logger.d2("SSOLoginActivity", "onResume");
        super.onResume();
        // onResume has three outcomes, keyed on the current intent: null once the last branch
        // below has cleared it, a FINISH_ACTION intent, or any other intent, including the first
        // launch intent, which starts a login request.
        Intent intent = getIntent();

        // A null intent means it has already been consumed.
        if (intent == null) {
            Logger.d2("SSOLoginActivity", "onResume with intent = null");
            // Unlock launches never exchange a code; they ask the server for the session status
            // and finish according to that answer.
            if (fromLoginActivity) {
                if(dialogs != null) {
                    dialogs.getProgressDialog();
                }
                IonSessionHelper.checkSession(this, new SessionCheckHandler() {
                    @Override
                    public void onStatusChanged(Status status) {
                        // The flag records that a status arrived, whatever its value, before the
                        // status is acted on.
                        SSOAuthnStateTracker.statusReceived = true;
                        if (status == Status.unlocked) {
                            // The reauthentication hand-off goes to the activity currently
                            // recorded as in front, and falls back to this one when none is
                            // recorded.
                            IonActivity act = IonActivity.currentIONBaseActivity;
                            if (act == null) {
                                act = SSOLoginActivity.this;
                            }
                            SSOAuthnStateTracker.setStatusPolling(true);
                            ((IonAuthnApplication) IonApplication.instance).setAuthnState(AuthnState.LOGGED_IN);
                            IonAuthnSessionUtils.setMaxAttemptsExceeded(IonApplication.instance.getApplicationContext(), false);
                            // RESULT_OK is set only for an unlocked session; any other status, or
                            // a failed check, finishes with NO_RESULT.
                            setResult(RESULT_OK);
                            if("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(action)){
                                IonCommonResponseHandler.handleUnauthorizedLoginResult(act,false);
                            }
                        } else {
                            setResult(NO_RESULT);
                        }
                        finish();
                    }
                    @Override
                    public boolean onFailure() {
                        setResult(NO_RESULT);
                        finish();
                        return false;
                    }
                });
            } else {
                // With no session check to wait for, the login is abandoned: the in-progress flag
                // is cleared and the caller gets NO_RESULT.
                IonCommonResponseHandler.loginInProgress = false;
                setResult(NO_RESULT);
                finish();
            }
        } 
        else if(intent.getAction() != null 
                && intent.getAction().equalsIgnoreCase("com.ixravio.ion.security.FINISH_ACTION"))
        {
            Logger.d2("SSOLoginActivity", "onResume with FINISH_ACTION");
            // This is the same session check as in the null-intent branch, so an unlock launch
            // ignores any code carried by this intent.
            if (fromLoginActivity) {
                if(dialogs != null) {
                    dialogs.getProgressDialog();
                }
                IonSessionHelper.checkSession(this, new SessionCheckHandler() {
                    @Override
                    public void onStatusChanged(Status status) {
                        SSOAuthnStateTracker.statusReceived = true;
                        if (status == Status.unlocked) {
                            IonActivity act = IonActivity.currentIONBaseActivity;
                            if (act == null) {
                                act = SSOLoginActivity.this;
                            }
                            SSOAuthnStateTracker.setStatusPolling(true);
                            ((IonAuthnApplication) IonApplication.instance).setAuthnState(AuthnState.LOGGED_IN);
                            IonAuthnSessionUtils.setMaxAttemptsExceeded(IonApplication.instance.getApplicationContext(), false);
                            setResult(RESULT_OK);
                            if("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(action)){
                                IonCommonResponseHandler.handleUnauthorizedLoginResult(act,false);
                            }
                        } else {
                            setResult(NO_RESULT);
                        }
                        finish();
                    }
                    @Override
                    public boolean onFailure() {
                        setResult(NO_RESULT);
                        finish();
                        return false;
                    }
                });
            } else {
                // If the intent has no extras, disableSSO stays false and code stays null, which
                // leads to the failure dialog below.
                final Bundle extras = intent.getExtras();
                IonAuthnApplication.backgroundLogoutFlag = false;
                boolean disableSSO = false;
                String code = null;

                if(extras != null) {
                    disableSSO = extras.getBoolean("disableSSO", false);
                    code = extras.getString("code");
                }

                // disableSSO takes precedence over a code: when both are present, SSO is turned
                // off and the code is never exchanged.
                if(disableSSO) {
                    // SSO was disabled, so we need to route to user name password login.
                    ((IonAuthnApplication) IonApplication.instance).disableSso();
                    // Result code 97 hands the same intent, with its extras, back to the caller.
                    setResult(97, getIntent());
                    finish();
                } else if (code == null) {
                    // A missing code counts as a failed login; the two listeners back the dialog's
                    // buttons and are told apart by their second argument.
                    final SSOLoginClickListener positiveListen = new SSOLoginClickListener(this, 0);
                    final SSOLoginClickListener negativeListen = new SSOLoginClickListener(this, 1);

                    // The login was not successful
                    IonAuthnCheckpointLogger.logSimpleEvent(this, "USER_LOGIN_FAILED");
                    // Show the retry dialog
                    dialog = dialogs.createServerErrorLogoutDialog(negativeListen, positiveListen);
                } else {
                    // If progress dialog isn't visible, get one
                    if (dialogs != null) {
                        dialogs.getProgressDialog();
                    }

                    // authnCode contains the code for token generation
                    SSOLoginManager.createSession(this, new SSOResponseListenerImpl(this.completeLogin, this, action, code), code);
                }
            }
        }
        else {
            Logger.d2("SSOLoginActivity", "onResume with Login Page closed through dismissal");
            // Clearing the intent makes the next onResume take the null branch instead of starting
            // another login request, unless onNewIntent first installs a new intent such as
            // FINISH_ACTION.
            setIntent(null);
            // Any earlier error dialog is dismissed so that it does not stay over the new login
            // attempt.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // fromLoginActivity doubles as the reauth flag, so unlock launches use the reauth
            // endpoint and send the saved session id.
            SSOLoginManager.startLoginRequest(this, fromLoginActivity);
        }
    }

    @Override
    public void onStart() {
        Logger.d2("SSOLoginActivity", "onStart");
        super.onStart();
    }


    /**
     * Handles the reply to the code exchange. The activity is held only weakly, so a finished
     * activity can be reclaimed while the request is pending, and both callbacks stop once they
     * find it gone.
     */
    public static class SSOResponseListenerImpl extends CernResponseListenerImpl {
        public final WeakReference<SSOLoginActivity> activityRef;
        public final String action;
        public final String authCode;
        public final boolean isCompleteLogin;

        public SSOResponseListenerImpl(final boolean isCompleteLogin, final SSOLoginActivity activity, final String incomingAction, final String authCode) {
            super();
            this.isCompleteLogin = isCompleteLogin;
            activityRef = new WeakReference<>(activity);
            action = incomingAction;
            this.authCode = authCode;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            final SSOLoginActivity activity = activityRef.get();
            // Log that the autn was not successful
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN_FAILED");
            new IonAuthnRemoteErrorLog().reportError(IonApplication.instance, "Token exchange failed (most likely due to an invalid_grant).");
            // The failure is logged and reported remotely before this check, so it is recorded
            // even when the activity no longer exists.
            if(activity == null) {
                return;
            }

            if(activity.dialogs != null) {
                activity.dialogs.dismissProgressDialog();
            }
            CernVolley.logVolleyError("error accessing login page", error);
            // Listener modes 3 and 2 back the cancel and retry buttons; the dialog is stored in
            // activity.dialog so that a later onResume can dismiss it.
            final SSOLoginClickListener cancelListener = new SSOLoginClickListener(activity, 3);
            final SSOLoginClickListener retryListener = new SSOLoginClickListener(activity, 2);

            activity.dialog = activity.dialogs.createVolleyErrorDialog(error, cancelListener, retryListener);
        }

        @Override
        public void onResponse(final Object oResponse) {
            // This cast is unchecked and relies on the listener being used with LoginJsonRequest,
            // which parses the reply into an SSOAuthnResponse.
            final CernResponse<SSOAuthnResponse> response = (CernResponse<SSOAuthnResponse>) oResponse;
            final SSOLoginActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            // A complete login saves the session and updates the tenant; otherwise only the
            // username is passed back to the caller in the result intent.
            if(isCompleteLogin) {
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGIN_COMPLETE");

                final AuthnResponse authnResponse = response.data.toAuthnResponse();

                // The request helper's current server session id is stored with the response, and
                // the response is flagged as an SSO session.
                final String sessionId = IonSecurityRequestHelper.getSessionId();
                authnResponse.setIonServerSessionId(sessionId);
                authnResponse.setIsSSOSession(true);
                IonAuthnSessionUtils.saveAuthnResponse(activity, authnResponse);

                IonAuthnSessionUtils.setMaxAttemptsExceeded(activity, false);

                // The screen-capture permission comes from the server's capabilities and is stored
                // in a static flag on IonActivity, so it applies at class level.
                IonActivity.allowInsecureWindowCapability = response.data.getCapabilities().isScreenCaptureEnabled();

                final ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
                // Without a provisioned tenant, the login stops at a dialog: the session has
                // already been saved at this point, but no result is set and the activity is not
                // finished here.
                if (provisionedTenant == null) {
                    IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN_FAILED");
                    final SSOLoginClickListener noTenantListener = new SSOLoginClickListener(activity, 4);
                    activity.dialog = activity.dialogs.createAlertDialog(activity.getString(R.string.login_dialog_no_tenant_title), null, activity.getString(android.R.string.ok), noTenantListener);
                    return;
                }
                try {
                    //user is successful, go ahead and mark as provisioned status
                    ProvisionedTenantStore.updateTenant(IonAuthnSessionUtils.getTenantId(),
                            IonAuthnSessionUtils.getIdsp(),
                            provisionedTenant.isSharedTenant(),
                            authnResponse,
                            activity);
                } catch (IOException e) {
                    // A failed tenant update is only logged, and the login carries on.
                    Logger.w("CernResponseListener", "During provisioning update: " + e.getMessage());
                }
                //mark cookies for webview.
                CookieUtil.copyCookiesToWebview(activity);

                //no provisioning workflow in progress
                if(IonAuthnSessionUtils.getProvisioningWorkflowStatus() == null) {
                    // Outside provisioning, the status in the saved response sets the
                    // authentication state; during provisioning this step is skipped.
                    SSOLoginManager.handleAuthnResponse(authnResponse);
                } else {
                    //set the result for the Tenant Provisioning Activity
                    activity.setResult(RESULT_OK, activity.getIntent().putExtra("com.ixravio.ion.ACCESS_CODE_CLAIMED", true));
                }
                // When Zenvovo is enabled and logoutIfUnauthorized returns true, the method
                // returns before the success event, the result and finish.
                if(ZenvovoManager.isZenvovoEnabled()) {
                    if(ZenvovoManager.logoutIfUnauthorized(activity, authnResponse.getUser())) {
                        return;
                    }
                }
            } else if(response.data != null && response.data.getUser() != null && response.data.getUser().getUsername() != null){
                // The username is added only when the response, its user and the username are all
                // present.
                activity.getIntent().putExtra("LOGIN_USERID", response.data.getUser().getUsername());
            }

            IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN_SUCCESSFUL");
            if("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(action)){
                IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, true);
            }
            SSOAuthnStateTracker.setStatusPolling(true);
            // Passing getIntent() returns whatever was added to it above, because putExtra changes
            // that intent in place: ACCESS_CODE_CLAIMED during provisioning, or LOGIN_USERID for a
            // partial login.
            activity.setResult(RESULT_OK, activity.getIntent());
            activity.finish();
        }


    }
}
