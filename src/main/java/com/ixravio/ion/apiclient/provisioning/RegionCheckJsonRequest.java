/*
 * Provisioning request that parses its response as a JSON array of RegionCheckAccessCodeResponse
 * and hands back only the first element, or null. Error handling, including the 410 and 422 cases,
 * comes from ProvisioningJsonRequest.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.request.CernResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Provisioning request whose response is a list of region check results; only the first is returned.
 */
@Instrumented
public final class RegionCheckJsonRequest extends ProvisioningApiClient.ProvisioningJsonRequest {

    public RegionCheckJsonRequest(String moduleName, int method, String endPointUrl,
            CernResponseListener listener, byte[] payload, Class responseCls, Context context) {
        super(moduleName, method, endPointUrl, listener, null, responseCls, context);
    }

    @Override
    public Object parseResponseBody(NetworkResponse response)
        throws VolleyError
    {
        try
        {
            String charset = HttpHeaderParser.parseCharset(response.headers);
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // RegionCheckAccessCodeResponse objects instead of plain maps.
            Type listType = new TypeToken<ArrayList<RegionCheckAccessCodeResponse>>() {
            }.getType();
            List responses = (List)GsonInstrumentation.fromJson(new Gson(), new InputStreamReader(new ByteArrayInputStream(response.data), charset), listType);
            // An empty array or empty body gives null. For [a, b] only a is returned, and later
            // entries are dropped.
            if(responses == null || responses.isEmpty())
                return null;
            else
                return (RegionCheckAccessCodeResponse)responses.get(0);
        }
        catch(UnsupportedEncodingException e)
        {
            // Both parse failures are wrapped in Volley's ParseError to satisfy the VolleyError
            // signature.
            throw new ParseError(e);
        }
        catch(JsonSyntaxException e)
        {
            throw new ParseError(e);
        }
    }
}
