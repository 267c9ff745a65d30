package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.util.RequestHelper;

import java.util.ArrayList;

/**
 * listener for when the user clicks retry
 */
public final class RetryHelperRequestsClickListener implements DialogInterface.OnClickListener {
    public static final RetryHelperRequestsClickListener instance =
            new RetryHelperRequestsClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Re-sends every held request on retry.
        ArrayList<CernRequest> requestsToSend = RequestHelper.drainRequests();
        for (CernRequest<?> request : requestsToSend) {
            CernResponseListener listener = request.cernResponseListener;
            // Each listener is told about the restart before its request is queued again. Requests
            // without a listener are re-sent silently.
            if (listener != null) {
                listener.onRequestRestarted(request);
            }
            IonApplication.instance.getRequestQueue().add(request);
        }
    }
}
