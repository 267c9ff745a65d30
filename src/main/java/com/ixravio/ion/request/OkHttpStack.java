package com.ixravio.ion.request;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP stack of the request queue, with the client certificate's socket factory (may be null).
 */
public class OkHttpStack extends HurlStack {

    public OkHttpStack(SSLSocketFactory sslFactory) {
        super(null, sslFactory);
    }
}
