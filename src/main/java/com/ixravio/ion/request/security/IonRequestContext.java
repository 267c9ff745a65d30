package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernRequest;

/**
 * Where requests are made from: it queues them, tagged so that they end with it.
 */
public interface IonRequestContext {
    <T, S extends CernRequest<T>> S addRequest(S request);

    /**
     * Android context of the place the requests are made from.
     */
    Context getIonContext();
}
