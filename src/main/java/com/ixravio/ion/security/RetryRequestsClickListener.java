package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponseListener;

import java.util.ArrayList;

/**
 * listener for when the user clicks retry
 */
public final class RetryRequestsClickListener implements DialogInterface.OnClickListener {

    public static final RetryRequestsClickListener instance = new RetryRequestsClickListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {

        //drain deferred requests and send them to the queue as new requests
        ArrayList<CernRequest> requestsToSend =
                IonCommonResponseHandler.drainDeferredRequests();

        for (CernRequest<?> request : requestsToSend) {
            CernResponseListener listener = request.cernResponseListener;
            if (listener != null) {
                listener.onRequestRestarted(request);
            }

            IonApplication.instance.getRequestQueue().add(request);
        }
    }
}
