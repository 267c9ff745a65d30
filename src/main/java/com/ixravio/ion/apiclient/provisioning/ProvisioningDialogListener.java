/*
 * Click handler that runs one of several session or navigation actions, chosen by the actionType
 * fixed at construction. Only the basic and two PIN-entry type codes are public. The constructor
 * accepts any int, and any code without its own case falls to the default, a user-initiated
 * logout. Each click runs the switch once against the activity the listener was built with.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.VersionChecker;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;

/**
 * Orchestrates responses for special or common dialog flows to enable customizable and reusable listeners.
 */
public final class ProvisioningDialogListener implements DialogInterface.OnClickListener {

    /**
     * Type codes 0 to 8 select a branch in onClick. Values outside this range take the default
     * branch.
     */
    public static final int TYPE_BASIC_DIALOG = 0;
    private static final int TYPE_DEPROVISIONING_DIALOG = 1;
    private static final int TYPE_DEPROVISIONING_SSO_401_HANDLER = 2;
    private static final int TYPE_DEPROVISIONING_BASIC_401_HANDLER = 3;
    private static final int TYPE_SHOW_ACCESS_CODE_SCREEN_DIALOG = 4;
    private static final int TYPE_PAUSE_STATION_DIALOG = 5;
    private static final int TYPE_UPDATE_DIALOG = 6;
    public static final int TYPE_PIN_ENTRY_SCREEN_PIN_NOT_CURRENT = 7;
    public static final int TYPE_PIN_ENTRY_SCREEN_PIN_TIMED_OUT = 8;

    /**
     * Both fields are final, so one listener instance always performs the same action on the same
     * activity.
     */
    public final int actionType;
    public final IonActivity activity;

    /**
     * "Basic" handling orchestrates:
     *      - Setting result and finishing current activity if necessary.
     * @param activity  The activity.
     * @param actionType The kind of dialog flow to handle.
     */
    public ProvisioningDialogListener(IonActivity activity, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (actionType) {
            case TYPE_BASIC_DIALOG: {
                dialogInterface.dismiss();
                // Only login screens are closed, and they report result code 2 with their original
                // intent. Other activities stay open after the dismiss.
                if (activity instanceof LoginActivity || activity instanceof SSOLoginActivity) {
                    activity.setResult(2, activity.getIntent());
                    activity.finish();
                }
                break;
            }
            case TYPE_DEPROVISIONING_DIALOG: {
                // SSO sessions are logged out through the SSO manager first. Both session kinds
                // then have the saved authentication response and provisioned tenant cleared.
                boolean isSsoSession = IonAuthnApplication.isSsoSession();
                if (isSsoSession) {
                    SSOAuthzManager.Factory.getInstance().logout(activity, false, false);
                }

                IonAuthnSessionUtils.saveAuthnResponse(activity, null);
                IonAuthnSessionUtils.setProvisionedTenant(null);
                break;
            }
            case TYPE_DEPROVISIONING_SSO_401_HANDLER: {
                AuthenticationManager.Factory.create().logoutAndCloseSession(activity);
                break;
            }
            case TYPE_DEPROVISIONING_BASIC_401_HANDLER: {
                // The auth-dialog flag is reset before logging out. If the session is still
                // reported as SSO after logout, the process exits.
                IonAuthnHelper.authDialogOn = false;
                AuthenticationManager.Factory.create().logoutAndCloseSession(activity);
                if (IonAuthnApplication.isSsoSession()) {
                    System.exit(0);
                }
                break;
            }
            case TYPE_SHOW_ACCESS_CODE_SCREEN_DIALOG: {
                AuthenticationManager.Factory.create().enforceSecurity(activity);
                break;
            }
            case TYPE_PAUSE_STATION_DIALOG:
                // Resume station activity by resuming the current activity.
                activity.onResume();
                break;
            case TYPE_UPDATE_DIALOG: {
                PreferenceHelper preferenceHelper = VersionChecker.preferenceHelper;
                // The activity is finished before security enforcement runs again, with the
                // auth-dialog flag reset.
                activity.finish();

                IonAuthnHelper.authDialogOn = false;
                AuthenticationManager.Factory.create().enforceSecurity(activity);
                break;
            }
            case TYPE_PIN_ENTRY_SCREEN_PIN_NOT_CURRENT:
            case TYPE_PIN_ENTRY_SCREEN_PIN_TIMED_OUT:
            // Both PIN-entry cases share the default branch, so they log out exactly like an
            // unknown type code.
            default: {
                // These situations are handled by logging the user out.
                ((IonAuthnApplication)IonApplication.instance).getAuthenticationManager()
                        .userInitiatedLogout(activity);
                break;
            }
        }
    }
}
