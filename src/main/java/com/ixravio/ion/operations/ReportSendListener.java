/*
 * Logs a success message when a report send answers with status 200 or 204; any other status
 * passes silently, and nothing is stored or retried here.
 */
package com.ixravio.ion.operations;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

import java.net.HttpURLConnection;

/**
 * Response listener that logs the result of sending a checkpoint report.
 */
public class ReportSendListener extends CernResponseListenerImpl {

    public ReportSendListener(ReportingService reportingService) {

    }

    @Override
    public void onResponse(final Object cernResponse) {
        // The callback argument must be a CernResponse; any other type throws ClassCastException.
        int responseCode = ((CernResponse) cernResponse).statusCode;
        // Status 204 gives true and logs; 201, for example, gives false and logs nothing.
        boolean success = (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_OK);
        if (success) {
            Logger.w(ReportingService.TAG, "checkpoint report successfully sent");
        }
    }

    @Override
    public void onNoContent(final Object cernResponse) {
        int responseCode = ((CernResponse) cernResponse).statusCode;

        // Same success rule as onResponse, applied to the no-content callback.
        boolean success = (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_OK);

        if (success) {
            Logger.w(ReportingService.TAG, "checkpoint report successfully sent");
        }
    }

    @Override
    public void onRequestFinished() {
        Logger.d2(ReportingService.TAG, "Checkpoint transmission onRequestFinished()");
    }
}
