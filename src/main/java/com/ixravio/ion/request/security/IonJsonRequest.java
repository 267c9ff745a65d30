package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonApplication;

/**
 * A JSON request to an ION server: timeouts from the build settings and the security headers.
 *
 * @param <T> the type the response body is parsed into
 */
public class IonJsonRequest<T> extends CernJsonRequest<T> {
    public final String requestName;

    public IonJsonRequest(String requestName, int method, String url,
                          CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body,
                          Class<T> responseTypeClass, Context context) {
        super(method, url, cernResponseListener, body, responseTypeClass, context,
                IonSecurityRequestHelper.getTimeoutMs(), IonApplication.instance.settings.getIntegerValue("numberOfRetries"),
                IonApplication.instance.settings.getFloatValue("backoffMultiplier"));
        this.requestName = requestName;
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
    }
}
