/*
 * An IMdaClient that refuses every request, holding one MdaSdkResult supplied at construction as
 * the reason. Credential, identity, state, version and subscription calls throw MdaSdkException
 * with a message built from that reason. checkCanSetUserCredentials returns the reason directly,
 * and connect reports it through the listener's failure callback on the main thread. Logging,
 * unsubscribing and disconnecting do nothing, and isConnected always returns false.
 */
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
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

/**
 * Заглушка MdaClient, которая отклоняет все вызовы.
 */
class MdaStubClient implements IMdaClient {
    /**
     * The single reason every rejecting method reports; it is assigned only in the constructor and
     * never changed afterwards.
     */
    private MdaSdkResult mCommonFailureReason;

    public MdaStubClient(MdaSdkResult failureReason) {
        // The warning is logged at creation, so the reason reaches the log even if the caller
        // never calls a method that reports it.
        MdaSdkLogger.w("Created stub MdaClient instance. Reason: " + failureReason);
        mCommonFailureReason = failureReason;
    }

    /**
     * Всегда возвращает причину, по которой создана заглушка.
     */
    @Override
    public MdaSdkResult checkCanSetUserCredentials() {
        return mCommonFailureReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMdaUserCredentials getUserCredentials() throws MdaSdkException {
        // Like every throwing method here, the exception carries only the text from
        // getFailureReasonMessage, not the result object; code that needs the MdaSdkResult value
        // itself can get it from checkCanSetUserCredentials or the connect callback.
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMdaUserCredentials getUserCredentials(CredentialField... credentialFields) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMdaUserCredentials getUserCredentials(String... customCredentialFields) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMdaUserIdentity getUserIdentity() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserCredentials(Map<CredentialField, SecureString> credentials) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MdaState getMdaState() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getServerApiVersion() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void log(MdaLogSeverity logSeverity, String message) {
        // Intentionally left blank
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void subscribeForMdaEvent(MdaEvent eventType, IMdaEventsListener subscriber) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void subscribeForMdaEvents(IMdaEventsListener subscriber) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unsubscribeFromMdaEvents() {
        // Intentionally left blank
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect(final IMdaServiceConnectionListener callback) {
        // The callback is passed to MdaSdkCore's main-thread runner rather than called inline, so
        // a null callback fails only when the Runnable runs, not inside connect.
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reports the same stored result that checkCanSetUserCredentials returns.
                callback.onConnectionFailed(mCommonFailureReason);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() {
        // Intentionally left blank
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConnected() {
        // No method here ever connects, so this value cannot change.
        return false;
    }

    /**
     * Текст ошибки с причиной, по которой создана заглушка.
     */
    private String getFailureReasonMessage() {
        // Concatenation uses the result's string form, so a null reason gives "MdaClient error:
        // null" rather than an exception.
        return "MdaClient error: " + mCommonFailureReason;
    }
}
