/*
 * Builds a string request whose timeout, retry count and backoff multiplier come from the
 * application's settings. The security headers are added after the superclass has set up the
 * request.
 */
package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.security.IonApplication;

/**
 * A string request to an ION server: timeouts from the build settings and the security headers.
 */
public class IonStringRequest extends CernStringRequest {
    public final String requestName;

    public IonStringRequest(String requestName, int method, String url,
                            CernResponseListener<CernResponse<String>> cernResponseListener, byte[] body,
                            Context context) {
        // The retry count and backoff multiplier are read from settings each time a request is
        // built, so a change in settings affects later requests only.
        super(method, url, cernResponseListener, body, context, IonSecurityRequestHelper.getTimeoutMs(),
                IonApplication.instance.settings.getIntegerValue("numberOfRetries"),
                IonApplication.instance.settings.getFloatValue("backoffMultiplier"));
        this.requestName = requestName;
        // The headers are added after the superclass constructor has run; a header with the same
        // name as one already set is replaced by the security value.
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
    }
}
