/*
 * Holds a parsed body of type T together with its status code and the raw Volley response, as
 * public fields with no logic.
 */
package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

public class CernResponse<T> {
    public T data;
    public int statusCode;
    public NetworkResponse response;
}
