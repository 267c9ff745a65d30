/*
 * Starts the PIN screens for change, creation, removal and unlock by building explicit intents
 * from the calling activity and launching them. Before launching PinEntryActivity or
 * PinUnlockActivity, the change, create and unlock paths write the shared static
 * PinEntryFragment.flowType, so that value reflects whichever of these ran last; removal launches
 * its own wizard without touching it. The wizard check combines session state, the authenticated
 * user's PIN status and a stored reminder preference to decide whether to prompt PIN creation.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * IonPinManager Class for default PIN management implementation.
 */
public class IonPinManager implements PinManager {
    private static final String TAG = "IonPinManager";
    public final IonApplication ionApplication;
    public final PreferenceHelper preferenceHelper;

    /**
     * Creates new instance of this class.
     * @param application the calling Application class.
     */
    public IonPinManager(Application application) {
        // The cast requires the passed Application to be an IonApplication; any other subclass
        // throws ClassCastException here.
        ionApplication = (IonApplication) application;
        preferenceHelper = new PreferenceHelperImpl(application);
    }

    public void changePin(IonActivity launchingActivity) {
        Logger.d2(TAG, "changePin");
        PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinChange;
        Intent childActivityIntent = new Intent(launchingActivity, PinEntryActivity.class);
        launchingActivity.startActivity(childActivityIntent);
    }

    public void createPin(IonActivity launchingActivity) {
        Logger.d2(TAG, "createPin");

        PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinCreate;
        Intent childActivityIntent = new Intent(launchingActivity, PinEntryActivity.class);
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing PinEntryActivity forward
        // instead of stacking a second one.
        childActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchingActivity.startActivity(childActivityIntent);
    }

    public void removePin(IonActivity callingActivity) {
        Logger.d2(TAG, "removePin");
        Intent childActivityIntent = new Intent(callingActivity, PinRemoveWizardActivity.class);
        callingActivity.startActivity(childActivityIntent);
    }

    public void showUnlock(IonActivity calledActivity) {
        Intent childActivityIntent = new Intent(calledActivity, PinUnlockActivity.class);
        PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinUnlock;
        childActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        calledActivity.startActivity(childActivityIntent);
    }

    public boolean showPinWizard(IonActivity ionActivity) {
        // A non-SSO session skips the unlock check; the reminder preference defaults to true, so a
        // user who never stored it is still prompted.
        boolean ssoSession = IonAuthnApplication.isSsoSession();
        // Offer PIN creation only when unlock is allowed, the user has no PIN yet and the reminder is on
        if ((!ssoSession || IonAuthnSessionUtils.isUnlockAllowed()) &&
                !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin() &&
                ((PreferenceHelperImpl) preferenceHelper).preferences.getBoolean(PreferenceHelperImpl.getPinReminderKey(), true)) {
            Logger.d2(TAG, "showPinWizard");
            Intent childActivityIntent = new Intent(ionApplication, PinCreateWizardActivity.class);
            childActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Started for result with request code 12, so the outcome returns to this activity;
            // true tells the caller the wizard was launched.
            ionActivity.startActivityForResult(childActivityIntent, 12);
            return true;
        }
        return false;
    }
}
