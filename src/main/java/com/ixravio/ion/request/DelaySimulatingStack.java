/*
 * Subclasses OkHttpStack and changes none of its behaviour: the constructor hands the SSL socket
 * factory to the parent, and executeRequest forwards each call unchanged.
 */
package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A stack that delegates every request to {@link OkHttpStack}.
 *
 */
public class DelaySimulatingStack extends OkHttpStack {

    public DelaySimulatingStack(SSLSocketFactory sslFactory) {
        super(sslFactory);
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // The parent's HttpResponse, or any IOException or AuthFailureError it throws, passes
        // straight back to the caller.
        return super.executeRequest(request, additionalHeaders);
    }

}
