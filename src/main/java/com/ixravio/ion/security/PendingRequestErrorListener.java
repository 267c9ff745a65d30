package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.util.RequestHelper;

import java.util.ArrayList;

/**
 * Fails every pending request with an IgnoredServerError that wraps the original error. Mode 0
 * takes the deferred requests; any other mode takes RequestHelper's pending requests.
 */
public final class PendingRequestErrorListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final VolleyError error;

    public PendingRequestErrorListener(VolleyError error, int mode) {
        this.mode = mode;
        this.error = error;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.mode) {
            case 0:
                ArrayList<CernRequest> requests = IonCommonResponseHandler.drainDeferredRequests();

                for (Request request : requests) {
                    // Cancelled requests are skipped, so they get no error callback.
                    if (!request.isCanceled()) {
                        request.deliverError(
                                new IgnoredServerError(error.networkResponse, error));
                    }
                }

                return;
            default:
                requests = RequestHelper.drainRequests();

                for (Request request : requests) {
                    if (!request.isCanceled()) {
                        request.deliverError(
                                new IgnoredServerError(error.networkResponse, error));
                    }
                }

        }
    }
}
