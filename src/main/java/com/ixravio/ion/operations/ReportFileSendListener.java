/*
 * Deletes a sent report file when the server answers with status 200 or 204, and keeps it for any
 * other status. Both response callbacks run the same check, so file must be assigned before the
 * request completes.
 */
package com.ixravio.ion.operations;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

import java.io.File;
import java.net.HttpURLConnection;

public class ReportFileSendListener extends CernResponseListenerImpl {
    public File file;

    public ReportFileSendListener(ReportingService reportingService) {
    }

    @Override
    public void onResponse(final Object cernResponse) {
        int responseCode = ((CernResponse) cernResponse).statusCode;
        // A 200 or 204 counts as delivered; a 500, for example, gives false and the file is kept
        // on disk.
        boolean success = (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_OK);
        if (success) {
            Logger.w(ReportingService.TAG, "checkpoint batch success");
            if (!file.delete()) {
                Logger.w(ReportingService.TAG, "failed to delete file" + file.getName());
            }
        }
    }

    @Override
    public void onNoContent(final Object cernResponse) {
        // Same rule as onResponse, for responses routed to the no-content callback.
        int responseCode = ((CernResponse) cernResponse).statusCode;

        boolean success = (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_OK);

        if (success) {
            Logger.w(ReportingService.TAG, "checkpoint batch success");
            if (!file.delete()) {
                Logger.w(ReportingService.TAG, "failed to delete file" + file.getName());
            }
        }
    }

    @Override
    public void onRequestFinished() {
        Logger.d2(ReportingService.TAG, "Checkpoint transmission onRequestFinished()");
    }
}
