/*
 * Declares the authentication contract that screens call to sign in, unlock, lock, check and close
 * a session, and log out, along with accessors for the current AuthnState and the PIN and
 * biometric helpers. Factory.create builds nothing itself: it casts the IonApplication singleton
 * to IonAuthnApplication and returns whatever manager that application holds.
 */
package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.SessionCheckHandler;

import org.json.JSONObject;

/**
 * An interface to log in and log out the IonAuthnApplication.<p/>
 * <p>
 * Use {@link AuthenticationManager.Factory#create()} to get the current instance.
 */
public interface AuthenticationManager {

    void logoutAndCloseSession(Context context);

    void userInitiatedLogout(Context context);

    void setState(AuthnState authnState);

    void onUserActivity(Context context);

    void checkSession(final IonActivity activity, final SessionCheckHandler handler);

    void startReauthentication(IonActivity activity, String tenantId);

    void signIn(IonActivity activity, String title, boolean unlocking);

    void startDeprovisioningLogin(IonActivity activity);

    void startUnlock(IonActivity activity);

    boolean isSessionValid();

    AuthnState getAuthnState();

    void setCheckingSecurity(boolean checking);

    void enforceSecurity(IonActivity activity);

    void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State state);

    boolean openLoginPage(IonActivity activity);

    void lockSession(IonActivity activity);

    void closeSession(CernResponseListener<CernResponse<String>> listener);

    void unlockSession(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener);

    AuthnState restoreAuthnState(boolean isResuming, boolean syncCookies);

    IonResponseHandler getResponseHandler();

    PinManager getPinManager();

    BiometricManager getBiometricManager();

    void logout(IonActivity activity);

    boolean isLoggedIn();

    /**
     * Static holder with no state of its own; it only forwards to the application.
     */
    final class Factory {
        public static AuthenticationManager create() {
            // The cast throws ClassCastException if the running application is not an
            // IonAuthnApplication, and nothing is cached here, so each call asks the application
            // again.
            return ((IonAuthnApplication)IonApplication.getInstance()).getAuthenticationManager();
        }
    }
}
