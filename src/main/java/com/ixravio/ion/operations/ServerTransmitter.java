/*
 * Contract for sending a string batch, whose responses reach a listener, and for reporting
 * readiness to send.
 */
package com.ixravio.ion.operations;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;

public interface ServerTransmitter {
    boolean sendBatch(String data, CernResponseListener<CernResponse<String>> listener);

    boolean isReadyToSend();
}
