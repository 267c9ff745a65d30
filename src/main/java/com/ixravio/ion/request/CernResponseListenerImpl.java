package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

import java.util.UUID;

/**
 * A base class for use with CernRequests.  This is added because
 * it's difficult to create an anonymous class with the {@link CernResponseListener}
 * without having to override with all methods.  This class will filter
 * the noisy boilerplate
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T>{
    private static final String TAG = "CernResponseListener";

    @Override
    public void onNoContent(T response) {
        Logger.d2(TAG, "Base class onNoContent()");
    }

    @Override
    public void onResponse(T response) {
        Logger.d2(TAG, "Base class onResponse()");
    }

    @Override
    public void onRequestInterrupted(CernRequest request) {
        Logger.d2(TAG, "Base class onRequestInterrupted()");
    }

    @Override
    public void onRequestRestarted(CernRequest request) {
        Logger.d2(TAG, "Base class onRequestRestarted()");
        // In most cases, generate a new correlation Id as it may be different per request
        request.headers.put("Ixravio-Correlation-ID", UUID.randomUUID().toString());
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Logger.d2(TAG, "Base class onErrorResponse()");
    }

    @Override
    public void onRequestFinished() {
        Logger.d2(TAG, "Base class onRequestFinished()");
    }
}
