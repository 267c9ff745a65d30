/*
 * Connects the app to a device-management client library and ties that connection, and the user it
 * reports, to the app's own login state. connectClient builds a client through MdaClientFactory
 * only when the integration is enabled and no client is connected yet. Its listener sets the
 * shared static connected flag and subscribes a ZenvovoEventListener once connected, and logs the
 * app out on disconnect. logoutIfUnauthorized ends the app session once connected has been set,
 * whenever the client is gone or reports a different username. Callers share the one static
 * instance, whose client and context fields are public.
 */
package com.ixravio.ion.security.zenvovo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.User;
import com.zenvovo.imda.sdk.client.IMdaClient;
import com.zenvovo.imda.sdk.client.MdaClientFactory;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;

import zenvovo.ZenvovoEventListener;

/**
 * Wrapper class for connecting/disconnecting to the MDA tool via
 * the Zenvovo Client API. Initializes with Application context.
 */
public class ZenvovoManager {

    private final static String TAG = ZenvovoManager.class.getName();

    /**
     * Created eagerly and shared by every caller; logoutIfUnauthorized reads its client through
     * this reference.
     */
    public static ZenvovoManager instance = new ZenvovoManager();

    public Context context = null;

    public IMdaClient client = null;
    /**
     * Static and set only by the onConnected callback, so it records that a connection succeeded
     * at some point rather than the client's current state, which isClientConnected reports.
     */
    public static boolean connected = false;

    /**
     * @return Whether or not Zenvovo functionality is available in the app.
     */
    public static boolean isZenvovoEnabled() {
        //Restrict to API levels 25 through 27
        int osVersion = Build.VERSION.SDK_INT;
        // Both conditions must hold: an SDK level from 25 to 27 inclusive, and a settings string
        // that Boolean.parseBoolean reads as true. A missing value or anything other than "true"
        // (ignoring case) yields false.
        if (osVersion >= 25 && osVersion <= 27
                && Boolean.parseBoolean(IonApplication.instance.settings.getStringValue("enableZenvovoIntegration"))) {
            return true;
        }
        return false;
    }

    /**
     * Sign out / end session if user's Zenvovo session is logged out
     * or the active session is for another user.
     */
    public static boolean logoutIfUnauthorized(IonActivity activity, User user) {
        boolean logout = false;
        ZenvovoManager manager = ZenvovoManager.instance;
        // Without a successful connection no check is made and the method returns false, so a
        // device without the client never logs the user out here.
        if (connected) {
            // Either a lost client or a username mismatch triggers the logout. isCurrentUser
            // already returns false when the client is not connected.
            if (!manager.isClientConnected() || !manager.isCurrentUser(user.getUsername())) {
                IonAuthnApplication app = (IonAuthnApplication) IonApplication.instance;
                // The logout runs first, then the state is set to LOGIN_REQUIRED. The activity is
                // finished with RESULT_CANCELED so the caller sees the screen was abandoned.
                app.getAuthenticationManager().logout(activity);
                app.setAuthnState(AuthnState.LOGIN_REQUIRED);
                activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
                activity.finish();
                logout = true;
            }
        }
        return logout;
    }

    /**
     * Compares provided username with currently signed in user.
     * @return whether provided username is currently signed in
     */
    public boolean isCurrentUser(String userName) {
        boolean isCurrent = false;
        if (isClientConnected()) {
            IMdaUserCredentials credentials = null;
            String currentUser = null;
            if (isClientConnected()) {
                try {
                    // An SDK exception is logged and leaves currentUser null. A null credentials
                    // object does the same, so the comparison below then yields false.
                    credentials = client.getUserCredentials();
                    if (credentials != null) {
                        currentUser = credentials.get(CredentialField.username).toInsecureString();
                    }
                } catch (MdaSdkException e) {
                    Logger.log(Log.ERROR, TAG, e.getMessage(), e);
                }
            }
            // Case-insensitive, so "JDoe" matches "jdoe"; a null currentUser gives false. userName
            // itself must not be null because the call is made on it.
            isCurrent = userName.equalsIgnoreCase(currentUser);
        }
        return isCurrent;
    }

    /**
     * @return whether client can be contacted
     */
    public boolean isClientConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Instantiate client if unconnected.
     */
    public void connectClient(Context context) {
        Logger.debug(TAG, "Attempting to create MDA Client connection");
        // Skipped when the integration is off or a client is already connected, so repeated calls
        // do not create a second client.
        if (ZenvovoManager.isZenvovoEnabled() && !isClientConnected()) {
            // The context is stored only when a new client is created.
            this.context = context;
            client = MdaClientFactory.create(context);
            client.connect(new IMdaServiceConnectionListener() {
                @Override
                public void onConnected() {
                    Logger.debug(TAG, "MDA client connected.");
                    // Set before subscribing, so a failed subscription still leaves connected true
                    // and the flag is set even without event delivery.
                    ZenvovoManager.connected = true;
                    try {
                        // Passes the outer manager, not the anonymous listener, to the event
                        // listener.
                        client.subscribeForMdaEvents(new ZenvovoEventListener(ZenvovoManager.this));
                    } catch (MdaSdkException e) {
                        Logger.log(Log.ERROR, TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onConnectionFailed(MdaSdkResult connectionResult) {
                    // Connection failure is only logged; connected stays as it was and the client
                    // field keeps the unconnected client.
                    Logger.w(TAG, "Error occurred during client connection: "+connectionResult.name());
                }

                @Override
                public void onDisconnected() {
                    Logger.debug(TAG, "Client connection received disconnect event");
                    //Only a logged in or PIN locked session needs to be logged out
                    IonAuthnApplication app = (IonAuthnApplication)IonApplication.instance;
                    AuthnState authState = app.getAuthnState();
                    // Only LOGGED_IN or PIN_REQUIRED sessions are logged out; other states are
                    // left alone. The current activity is cast to IonActivity for the logout call.
                    if (AuthnState.LOGGED_IN.equals(authState) || AuthnState.PIN_REQUIRED.equals(authState)) {
                        app.getAuthenticationManager().logout((IonActivity) app.getCurrentActivity());
                    }
                }
            });
        }
    }
}
