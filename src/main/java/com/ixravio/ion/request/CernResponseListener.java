package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * An advanced listener for listening for more events in the lifetime of a request.
 *
 */
public interface CernResponseListener<T> {

    /**
     * Called with a response that has no content and a 204 status code
     */
    void onNoContent(T response);

    /**
     * Called with a response on a request which was successful and has a length.
     */
    void onResponse(T response);

    /**
     * Called if a request was interrupted but will be restarted.
     * An example would be when a token is needed to be refreshed. The request
     * can be altered for different headers before it is restarted.
     * @param request The request that was interrupted.
     */
    void onRequestInterrupted(CernRequest request);

    /**
     * Called when a request was restarted due to being interrupted.
     * This method is called prior to the request restarting
     * @param request The request object which has been restarted.
     */
    void onRequestRestarted(CernRequest request);

    /**
     * Called on error responses.
     */
    void onErrorResponse(VolleyError volleyError);

    /**
     * Called after any request has called it's owning listener's
     * responseMethods.
     */
    void onRequestFinished();
}
