// Stand-in for the MDA identity service of the Zenvovo MDA app (component com.zenvovo.imda/.sdk.MdaIdentityService,
// another app, not to be had): the binder MdaClient gets from bindService. It holds the user signed in on the device
// (signIn/signOut stand for the user signing in and out in the MDA app), answers credentials and identity for that
// user, and sends userDataReady/userLogout to the subscribed callbacks. Under Robolectric a test hands it to
// bindService with ShadowApplication.setComponentNameAndServiceForBindService.
package com.zenvovo.imda.sdk;

import android.os.RemoteException;
import android.util.Log;

import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.common.MdaUserInfo;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdaIdentityService extends IMdaIdentityService.Stub {
    private static final long API_VERSION = 1;
    private final List<IMdaEventCallback> mCallbacks = new ArrayList<>();
    private String mUsername;

    public synchronized void signIn(String username) {
        mUsername = username;
        sendEvent(MdaEvent.userDataReady);
    }

    public synchronized void signOut() {
        mUsername = null;
        sendEvent(MdaEvent.userLogout);
    }

    private void sendEvent(MdaEvent event) {
        for (IMdaEventCallback callback : new ArrayList<>(mCallbacks)) {
            try {
                callback.onEvent(event.getId());
            } catch (RemoteException e) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public long checkCanSetUserCredentials() {
        return MdaSdkResult.success.getId();
    }

    @Override
    public synchronized long getMdaState() {
        return (mUsername != null ? MdaState.userLoggedIn : MdaState.userLoggedOut).ordinal();
    }

    @Override
    public long getServerApiVersion() {
        return API_VERSION;
    }

    @Override
    public synchronized long getUserCredentials(List<String> fields, Map out) {
        if (mUsername == null) {
            return MdaSdkResult.noUserCredentials.getId();
        }
        if (fields.isEmpty() || fields.contains(CredentialField.username.getId())) {
            out.put(CredentialField.username.getId(), new SecureString(mUsername));
        }
        return MdaSdkResult.success.getId();
    }

    @Override
    public synchronized Map getUserIdentity() {
        Map<String, SecureString> identity = new HashMap<>();
        if (mUsername != null) {
            identity.put(MdaUserInfo.username.name(), new SecureString(mUsername));
        }
        return identity;
    }

    @Override
    public void log(int severity, String message) {
        Log.println(severity, "MdaIdentityService", message);
    }

    @Override
    public long setUserCredentials(Map credentials) {
        Object username = credentials.get(CredentialField.username.getId());
        if (!(username instanceof SecureString)) {
            return MdaSdkResult.noUserCredentials.getId();
        }
        signIn(((SecureString) username).toInsecureString());
        return MdaSdkResult.success.getId();
    }

    @Override
    public synchronized void subscribeForMdaEvents(IMdaEventCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public synchronized void unsubscribeFromMdaEvents(IMdaEventCallback callback) {
        mCallbacks.remove(callback);
    }
}
