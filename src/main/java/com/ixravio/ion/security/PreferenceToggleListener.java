/*
 * Stores the checked state of a toggle as the logout-reminder boolean in shared preferences each
 * time the user flips it.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ixravio.ion.util.PreferenceHelperImpl;

public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener
{
	public final Context context;
	
	public PreferenceToggleListener(Context ctx)
	{
		context = ctx;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// A new helper is built on every change, so nothing is cached between toggles.
		PreferenceHelperImpl prefs = new PreferenceHelperImpl(context);
		
		SharedPreferences.Editor editor = prefs.preferences.edit();
		editor.putBoolean(PreferenceHelperImpl.getLogoutReminderKey(), isChecked);
		editor.apply();
	}
}
