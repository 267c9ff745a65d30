/*
 * Handles clicks on the security settings buttons, where action selects a PIN task. Actions 0, 1
 * and 2 ask the PIN manager to create, change or remove the PIN and then finish the settings
 * screen. Any other action starts the PIN wizard only when the logged-in user has no PIN, first
 * saving the PIN reminder preference as true. A user who already has a PIN sees a toast instead.
 */
package com.ixravio.ion.security;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

public final class SecuritySettingsClickListener implements View.OnClickListener
{
    public final int action;
    public final SecuritySettingsActivity activity;

    public SecuritySettingsClickListener(SecuritySettingsActivity settingsActivity, int action)
    {
        this.action = action;
        activity = settingsActivity;
    }

    @Override
    public void onClick(View v)
    {
        switch(action)
        {
            // The PIN manager receives the static current base activity rather than this settings
            // screen, which finishes straight after the call.
            case 0:
            {
                ((IonPinManager) PinManager.Factory.getInstance()).createPin(IonActivity.currentIONBaseActivity);
                activity.finish();
                return;
            }
            case 1:
            {
                ((IonPinManager) PinManager.Factory.getInstance()).changePin(IonActivity.currentIONBaseActivity);
                activity.finish();
                return;
            }
            case 2:
            {
                ((IonPinManager) PinManager.Factory.getInstance()).removePin(IonActivity.currentIONBaseActivity);
                activity.finish();
                return;
            }
            default:
            {
                PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(activity.getApplicationContext());
                // This needs a stored authentication response with a user: a null response or null
                // user throws here, and a null hasPin result throws when it is unboxed in the if.
                Boolean userHasPin = IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin();
                if(userHasPin)
                {
                    Toast.makeText(activity, "Remove PIN to launch pin wizard", Toast.LENGTH_LONG).show();
                }
                else
                {
                    SharedPreferences.Editor editor = preferenceHelper.preferences.edit();
                    editor.putBoolean(PreferenceHelperImpl.getPinReminderKey(), true);
                    // apply commits to memory at once and writes to disk asynchronously, so the
                    // wizard already sees the reminder flag when it reads the preferences.
                    editor.apply();
                    ((IonPinManager) PinManager.Factory.getInstance()).showPinWizard(activity);
                }
            }
        }
    }
}
