/*
 * Callback taking a response status code and its host activity, returning a boolean.
 */
package com.ixravio.ion.security;

public interface IonResponseHandler {
    boolean handleResponse(int statusCode, IonActivity ionActivity);
}
