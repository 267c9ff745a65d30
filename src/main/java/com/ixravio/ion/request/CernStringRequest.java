package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Our custom ION request class to return a string
 */
public class CernStringRequest extends CernRequest {
    /**
     * Constructor which will pass to the base class for string type request
     *
     * @param method               which HTTP method will be used for the request
     * @param url                  string containing the URL to be used
     * @param cernResponseListener the listener to receive responses.
     * @param body                 body of the request
     * @param context              the application context
     * @param timeOutMS            the timeout for the request
     * @param maxRetries           the number of retries for the request
     * @param backOffMultiplier    the backoff multiplier for retries.
     */
    public CernStringRequest(int method, String url, CernResponseListener cernResponseListener,
                             byte[] body, Context context, Integer timeOutMS, Integer maxRetries, Float backOffMultiplier) {
        super(method, url, cernResponseListener, body, context, timeOutMS, maxRetries, backOffMultiplier);
    }


    @Override
    public Object parseResponseBody(NetworkResponse response) throws VolleyError {

        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data, Charset.defaultCharset());
        }
        return parsed;
    }

}
