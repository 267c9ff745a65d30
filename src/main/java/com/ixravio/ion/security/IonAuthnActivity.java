package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * An IonActivity that is shown only to an authenticated user: each step of its lifecycle is
 * handed to the AuthenticationManager, which enforces the session.
 */
public class IonAuthnActivity extends IonActivity {
	public static boolean isFirstActivityAccessSet;

	public boolean authenticated;
	public boolean authnCreate;
	public boolean authnStart;
	public boolean showPinWizard;
	public boolean overrideUnlock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the CREATE step so the flag is set when that step runs.
		showPinWizard = getIntent().getBooleanExtra("SHOW_PIN_WIZARD", false);
		AuthenticationManager.Factory.create().runAuthnLifeCycle(this, AuthnActivity.State.CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AuthenticationManager.Factory.create().runAuthnLifeCycle(this, AuthnActivity.State.START);
	}

	@Override
	public void onResume() {
		super.onResume();
		AuthenticationManager.Factory.create().runAuthnLifeCycle(this, AuthnActivity.State.RESUME);
		if (authenticated) {
			// Security checking is turned off only for an authenticated activity.
			AuthenticationManager.Factory.create().setCheckingSecurity(false); // an enforcement has ended
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		AuthenticationManager.Factory.create().onUserActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results for request codes 201 and 203 count as a reauthentication.
		if ((requestCode == 201 || requestCode == 203) && resultCode == RESULT_OK) {
			onReauthn();
		}
	}

	/**
	 * Called once the user is authenticated for this activity.
	 */
	public void onAuthnCreate() {
	}

	/**
	 * Called when the user signed in again after the session was locked.
	 */
	public void onReauthn() {
	}
}
