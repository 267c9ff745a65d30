package com.zenvovo.imda.sdk.client;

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
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

/**
 * Defines IMdaClient 
 * Use to communicate with MDA application to set/get user credentials and to obtain MDA state.
 * Object should be obtained via {@link MdaClientFactory} and connected to MDA using {@link #connect(IMdaServiceConnectionListener)}.
 */
public interface IMdaClient {
    /**
     * Connects to MDA Identity Service. It is an asynchronous method, see connection status in  {@link IMdaServiceConnectionListener}
     * notifications.
     * After connection is established disconnect must be called with every {@link #connect(IMdaServiceConnectionListener)} called.
     * Safe to call in UI thread.
     *
     * @param listener result of connection, not null
     * @see #disconnect()
     */
    void connect(IMdaServiceConnectionListener listener);

    /**
     * Closes connection to MDA Identity Service and frees up all previously obtained secure strings.
     * Do not use IMdaClient after call of disconnect, create new IMdaClient instance using  {@link MdaClientFactory} in order to establish connection again.
     * Safe to call when client is not connected, in main thread.
     *
     * @see #connect(IMdaServiceConnectionListener)
     */
    void disconnect();

    /**
     * Checks if Mobile Device Access is enabled for the device.
     *
     * @return result of access check 
     */
    MdaSdkResult checkCanSetUserCredentials();

    /**
     * Sends debug message to MDA, it would be sent only if debug is enabled in MDA settings.
     * Safe to call in UI thread.
     *
     * @param severity level of message severity, not null
     * @param message log message, if null exception would be thrown
     */
    void log(MdaLogSeverity severity, String message);

    /**
     * See current MDA state.
     * Blocking method, wait until answer from MDA arrives.
     * Expected to be called only from background threads.
     * 
     * @return one of the MDA states, not null
     * @throws MdaSdkException with SDK error code
     */
    MdaState getMdaState() throws MdaSdkException;

    /**
     * Returns MDA Service version.
     * Blocking method, wait until answer from MDA arrives.
     * Expected to be called only from background threads.
     * 
     * @return MDA Service version
     * @throws MdaSdkException with SDK error code
     */
    long getServerApiVersion() throws MdaSdkException;

    /**
     * Gets stored user credentials and identity.
     * 
     * @return a set of credentials
     * @throws MdaSdkException with SDK error code
     * @see IMdaUserCredentials
     */
    IMdaUserCredentials getUserCredentials() throws MdaSdkException;

    /**
     * Gets a custom set of user credentials.
     * Blocking method, wait until answer from MDA arrives.
     * Expected to be called only from background threads.
     * 
     * @param credentialTypes list of user credentials types to return. Do not add authenticator in this call, use all credentials call for that
     * @return a set of credentials
     * @throws MdaSdkException with SDK error code
     * @see IMdaUserCredentials
     */
    IMdaUserCredentials getUserCredentials(CredentialField ... credentialTypes) throws MdaSdkException;
    
    /**
     * Gets a custom set of user credentials.
     * Blocking method, wait until answer from MDA arrives.
     * Expected to be called only from background threads.
     * 
     * @param credentialTypes list of user credentials types to return. Do not add authenticator in this call, use all credentials call for that
     * @return a set of credentials
     * @throws MdaSdkException with SDK error code
     * @see IMdaUserCredentials
     */
    IMdaUserCredentials getUserCredentials(String ... credentialTypes) throws MdaSdkException;

    /**
     * Gets user identity.
     * Blocking method, wait until answer from MDA arrives.
     * Expected to be called only from background threads.
     * 
     * @return an instance with information about user identity
     * @throws MdaSdkException with SDK error code
     * @see IMdaUserIdentity
     */
    IMdaUserIdentity getUserIdentity() throws MdaSdkException;

    /**
     * Checks if MDA SDK is connected to MDA Identity service.
     * Safe to call in main thread.
     * Safe to call when client is not connected.
     *
     * @return true if MDA SDK is connected, false - otherwise
     */
    boolean isConnected();

    /**
     * Assign user credentials pack to MDA.
     * Blocking method, wait until answer from MDA arrives.
     * Expected to be called only from background threads.
     * IMPORTANT, all secure strings will be freed up after the call.
     * 
     * @param credentialPack map object to assign 
     * @see CredentialField
     * @throws MdaSdkException with SDK error code
     */
    void setUserCredentials(Map<CredentialField, SecureString> credentialPack) throws MdaSdkException;
    
    /**
     * Subscribes for a specified MDA event. When MDA sends an event, a callback specified with a listener would be triggered.
     * Blocking method, wait until confirmation from MDA arrives.
     * Expected to be called only from background threads.
     * Safe to call in different requests for event listener will be overwritten.
     *
     * @param mdaEvent event to subscribe for
     * @param listener callback for returning event, not null
     * @throws MdaSdkException with SDK error code
     * @see IMdaEventsListener
     * @see MdaEvent
     */
    void subscribeForMdaEvent(MdaEvent mdaEvent, IMdaEventsListener listener) throws MdaSdkException;
    
    /**
     * Subscribes for all MDA events. When MDA sends an event, a callback specified with a listener would be triggered.
     * Blocking method, wait until confirmation from MDA arrives.
     * Expected to be called only from background threads.
     * Safe to call in different requests for event listener will be overwritten.
     * 
     * @param listener callback for returning event, not null
     * @throws MdaSdkException with SDK error code
     * @see IMdaEventsListener
     */
    void subscribeForMdaEvents(IMdaEventsListener listener) throws MdaSdkException;

    /**
     * Unsubscribes from all MDA events. It`s safe to issue this method even if no events were subscribed to.
     */
    void unsubscribeFromMdaEvents();
}
