/*
 * Volley delivery that checks each posted request and response against the Cern types before
 * handing them on. A mismatch only logs an error; delivery always continues through the
 * ExecutorDelivery superclass on the supplied Handler. Both overrides pass their arguments through
 * unchanged, so callers see the same behaviour as plain Volley apart from the extra log lines.
 */
package com.ixravio.ion.operations;

import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;

/**
 * Custom ExecutorDelivery that reports deliveries of non-Cern requests or responses.
 */
public class CheckpointExecutorDelivery extends ExecutorDelivery
{
    public CheckpointExecutorDelivery(Handler handler)
    {
        super(handler);
    }

    @Override
    public void postError(final Request<?> request, final VolleyError error)
    {
        //Verification that we're logging a CernRequest.
        if (!CernRequest.class.isAssignableFrom(request.getClass()))
        {
            Logger.e2("CheckpointExecutorDelivery", "Attempting to postError for a non-CernRequest");
        }
        // The error is delivered regardless of the check, so the log is purely diagnostic.
        super.postError(request, error);
    }

    @Override
    public void postResponse(final Request<?> request, final Response<?> response)
    {
        // A null result is treated like a non-Cern response and is logged, but still delivered.
        if (((null == response.result) || !CernResponse.class.isAssignableFrom(response.result.getClass())) ||
                (!CernRequest.class.isAssignableFrom(request.getClass())))
        {
            Logger.e2("CheckpointExecutorDelivery", "Attempting to postResponse for a non-CernResponse or non-CernRequest");
        }
        // Calls the three-argument form with no Runnable, so nothing extra runs after the response
        // is delivered.
        postResponse(request, response, null);
    }
}
