package com.ixravio.ion.security;

import android.content.Intent;

/**
 * Enum used to track authentication state.
 */
public enum AuthnState {

  /** Authn state is logged in */
  LOGGED_IN,

  /** Authn state is logged out and requires login */
  LOGIN_REQUIRED,

  /** Authn state is valid but PIN authn is required */
  PIN_REQUIRED,

  /** No certificate is available */
  NO_CERTIFICATE,

  /** Reauthentication is required */
  REAUTH_REQUIRED,

  /** Authentication is pending */
  AUTH_PENDING;

  /** Intent extra property containing the current authn state of the app */
  public static final String currentStateExtra = AuthnState.class.getName() + ".CURRENT_AUTHN_STATE_EXTRA";

  /** Intent extra property containing the previous authn state of the app */
  public static final String previousStateExtra = AuthnState.class.getName() + ".PREVIOUS_AUTHN_STATE_EXTRA";

  /**
   * Method used to determine if the current authn state is valid for making requests
   * @param s The current authn state
   * @return true a valid authn state, false for invalid
   */
  public static boolean isSessionUsable(final AuthnState s) {
    return s == LOGGED_IN || s == PIN_REQUIRED || s == REAUTH_REQUIRED;
  }

  /**
   * Retrieves an AuthnState from a provided Intent
   * @param intent the Intent containing the confirmed AuthnState
   * @return The AuthnState identified in the Intent
   */
  public static AuthnState fromIntent(final Intent intent) {
    if (intent == null) {
      return null;
    }

    final String stateStr = intent.getStringExtra(AuthnState.currentStateExtra);
    return (stateStr == null) ? null : AuthnState.valueOf(stateStr);
  }

}
