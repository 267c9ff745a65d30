/*
 * Wraps an MdaServiceConnection bound to the MDA Identity Service in another package and forwards
 * each request to it once a connection guard passes. connect stores the caller's listener, binds
 * asynchronously and posts failures to the main thread; blocking calls should only follow a
 * successful connection and disconnect ends the session. Readiness depends on two flags:
 * mServiceBound here and the connection's own service-connected state. Credential reads, writes,
 * unsubscribing and disconnecting all release secure strings through SecureStringsManager.
 */
package com.zenvovo.imda.sdk.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;
import com.zenvovo.imda.sdk.utils.secure.SecureStringsManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IMdaClient. @see {@link IMdaClient}
 */
class MdaClient implements IMdaClient {
    /**
     * Holds the bindService result; it is cleared only by disconnect, so a bound client whose
     * service has not yet connected still reports isConnected as false.
     */
    private boolean mServiceBound;
    private Context mContext;
    private MdaServiceConnection mServiceConnection;
    private IMdaServiceConnectionListener mServiceConnectionListener;
    
    /**
     * Rejects a null context and creates a single MdaServiceConnection that every later connect
     * call reuses.
     */
    public MdaClient(Context context) {
        mServiceBound = false;
        if (context == null) {
            throw new InvalidParameterException("Null parameter: context");
        }

        mContext = context;
        mServiceConnection = new MdaServiceConnection();
    }

    /**
     * Shared guard that makes blocking calls fail with MdaSdkException before anything reaches the
     * service connection.
     */
    private void checkConnection() throws MdaSdkException {
        if (!isConnected()) {
            throw new MdaSdkException("Client not connected to MDA");
        }
    }
    
    @Override
    public MdaSdkResult checkCanSetUserCredentials() {
        // Turns the guard's exception into a result code, because this method reports through its
        // return value instead of throwing.
        try {
            checkConnection();
        } catch (MdaSdkException e) {
            MdaSdkLogger.x(e);
            return MdaSdkResult.exceptionOnSdkClientSide;
        }
        
        return mServiceConnection.checkCanSetUserCredentials();
    }

    @Override
    public void connect(final IMdaServiceConnectionListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }

        // The listener is handed to the connection before any branch, so later connection
        // callbacks reach the most recent caller.
        mServiceConnectionListener = listener;
        mServiceConnection.setServiceConnectionListener(mServiceConnectionListener);
        
        // When already connected, no rebind happens; onConnected is posted to the main thread, so
        // it still arrives after connect returns.
        if (isConnected()) {
            MdaSdkLogger.i("Already bound to MDA service");
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mServiceConnectionListener.onConnected();
                }
            });
            return;
        }
        
        try {
            // Starting the service before binding puts it in the started state, which under
            // Android rules can keep it running after this client unbinds.
            Intent intent = new Intent();
            intent.setPackage(mContext.getPackageName());
            intent.setComponent(new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.sdk.MdaIdentityService"));
            mContext.startService(intent);

            mServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            MdaSdkLogger.i("MdaIdentityService binding result: " + mServiceBound);
            // bindService returns false when the service cannot be bound; success is not reported
            // here but left to the connection object that received the listener.
            if (!mServiceBound) {
                MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mServiceConnectionListener.onConnectionFailed(MdaSdkResult.serviceBindingFailed);
                    }
                });
            }
        } catch (Exception ex) {
            // Any exception, such as a SecurityException from a missing manifest permission, is
            // reported as exceptionConnectingToService.
            MdaSdkLogger.x("SecurityException: can't bind to  AIDL MDA Service, check permission in Manifest", ex);
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mServiceConnectionListener.onConnectionFailed(MdaSdkResult.exceptionConnectingToService);
                }
            });
        }
    }
    
    @Override
    public void disconnect() {
        // An unbound client only releases secure strings, so repeated calls are harmless.
        if (!mServiceBound) {
            MdaSdkLogger.i("MDA client is not connected to MDA");
            SecureStringsManager.getInstance().freeUpSecureStrings();
            return;
        }
        
        // The flag is cleared first so isConnected turns false at once, and events are
        // unsubscribed while the binder is still usable.
        mServiceBound = false;
        mServiceConnection.unsubscribeFromMdaEvents();
        mContext.unbindService(mServiceConnection);
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }
    
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }
    
    @Override
    public MdaState getMdaState() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getMdaState();
    }

    @Override
    public long getServerApiVersion() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getServerVersion();
    }

    @Override
    public IMdaUserCredentials getUserCredentials(CredentialField ... credentialTypes) throws MdaSdkException {
        checkConnection();
        // Maps each field to its string id, keeping argument order; with no arguments an empty
        // array is sent.
        List<String> types = new ArrayList<String>();
        for (CredentialField credentialType : credentialTypes) {
            types.add(credentialType.getId());
        }
        String credentialTypesArray[] = new String[types.size()];
        credentialTypesArray = types.toArray(credentialTypesArray);
        // Secure strings from earlier calls are released before the new ones arrive, so values
        // returned by a previous call should not be used afterwards.
        SecureStringsManager.getInstance().freeUpSecureStrings();
        return new MdaUserCredentials(mServiceConnection.getUserCredentials(credentialTypesArray));
    }

    @Override
    public IMdaUserIdentity getUserIdentity() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getUserIdentity();
    }

    @Override
    public boolean isConnected() {
        return mServiceBound && mServiceConnection.isServiceConnected();
    }

    @Override
    public void log(MdaLogSeverity severity, String message) {
        // Null arguments throw even when disconnected; while disconnected, a valid message is
        // dropped without error.
        if (message == null) {
            throw new InvalidParameterException("Null parameter: message");
        }
        if (severity == null) {
            throw new InvalidParameterException("Null parameter: severity");
        }
          
        try {
            checkConnection();
        } catch (MdaSdkException e) {
            return;
        }
        
        mServiceConnection.log(severity, message);
        
    }

    @Override
    public void setUserCredentials(Map<CredentialField, SecureString> credentialPack) throws MdaSdkException {
        if (credentialPack == null) {
            throw new InvalidParameterException("Null parameter: credentials");
        }

        checkConnection();

        // Re-keys the pack by string id while keeping the same SecureString objects, which are
        // released only after the send; if the send throws, that release is skipped.
        Map<String, SecureString> safeCredentials = new HashMap<String, SecureString>();
        for (Map.Entry<CredentialField, SecureString> entry : credentialPack.entrySet()) {
            safeCredentials.put(entry.getKey().getId(), entry.getValue());
        }
        mServiceConnection.setUserCredentials(safeCredentials);
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }
    
    @Override
    public void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener listener) throws MdaSdkException {
        // Argument checks come before the connection guard, so a null event or listener throws
        // InvalidParameterException whether or not the client is connected.
        if (event == null) {
            throw new InvalidParameterException("Null parameter: event");
        }
        if (listener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }
        checkConnection();
 
        mServiceConnection.subscribeForMdaEvent(event, listener);
    }
    
    @Override
    public void subscribeForMdaEvents(IMdaEventsListener listener) throws MdaSdkException {
        if (listener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }
        checkConnection();
        
        mServiceConnection.subscribeForMdaEvents(listener);
    }
    
    @Override
    public void unsubscribeFromMdaEvents() {
        // Has no connection guard; it always delegates and then releases secure strings.
        mServiceConnection.unsubscribeFromMdaEvents();
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public IMdaUserCredentials getUserCredentials() throws MdaSdkException {
        // Requests the full credential set, releasing older secure strings first as the other
        // credential reads do.
        checkConnection();
        SecureStringsManager.getInstance().freeUpSecureStrings();
        return new MdaUserCredentials(mServiceConnection.getUserCredentials());
    }
    
    @Override
    public IMdaUserCredentials getUserCredentials(String ... credentialTypes) throws MdaSdkException {
        // String ids are passed through unchanged, unlike the CredentialField overload, which
        // converts each field to its id first.
        checkConnection();
        SecureStringsManager.getInstance().freeUpSecureStrings();
        return new MdaUserCredentials(mServiceConnection.getUserCredentials(credentialTypes));
    }
}
