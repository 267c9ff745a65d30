package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A {@link CernRequest} subclass to allow De-Serialization of the Request Body to the designated
 * object Type using Google's GSON JSON library. GSON tooling is instrumented with newrelic.
 *
 * @param <T> The Response type for the request.
 */
@Instrumented
public class CernJsonRequest<T> extends CernRequest<T> {

    public final Class<T> responseTypeClass;

    /**
     * Default constructor which passes the needed parameters to {@link Request#Request(int, String, ErrorListener)}
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     * @param body The entity of the request
     * @param responseTypeClass The type of class that T is derived from.  Required to allow for GSON deserialization
     * @param context the context of the calling application
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener,
                           Response.ErrorListener errorListener, byte[] body, Class<T> responseTypeClass,
                           Context context) {
        super(method, url, listener, errorListener, body, context, null,null, null);
        headers.put("Accept", "application/json");
        this.responseTypeClass = responseTypeClass;
    }

    /**
     * Constructor with parameters for executing the json request
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param cernResponseListener the Response listener to receive the JSON response
     * @param body The entity of the request
     * @param responseTypeClass The type of class that T is derived from.  Required to allow for GSON deserialization.
     * @param context the context of the calling application
     */
    public CernJsonRequest(int method, String url, final CernResponseListener<CernResponse<T>> cernResponseListener,
                           byte[] body, Class<T> responseTypeClass, Context context) {
        this(method, url, cernResponseListener, body, responseTypeClass, context, null, null, null);
    }


    public CernJsonRequest(int method, String url, final CernResponseListener<CernResponse<T>> cernResponseListener,
                           byte[] body, Class<T> responseTypeClass, Context context,
                           Integer timeoutMS, Integer maxRetries, Float backOffMultiplier) {
        super(method, url, cernResponseListener, body, context, timeoutMS, maxRetries, backOffMultiplier);
        headers.put("Accept", "application/json");
        this.responseTypeClass = responseTypeClass;
    }


    /**
     * Perform the necessary seralization of the entity and return.
     *
     * @param response the networkResposne for parsing
     * @return deseralised instance of the object
     * @throws VolleyError exception if there is a seralization failure
     */
    @Override
    public T parseResponseBody(NetworkResponse response) throws VolleyError {
        try {
            Gson gson = new Gson();
            String jsonString =
                    HttpHeaderParser.parseCharset(response.headers);
            InputStream displayStream = new ByteArrayInputStream(response.data);
            Reader streamReader = new InputStreamReader(displayStream, jsonString);
            return GsonInstrumentation.fromJson(gson, streamReader, responseTypeClass);
        } catch (UnsupportedEncodingException | JsonSyntaxException je) {
            throw new ParseError(je);
        }
    }

}
