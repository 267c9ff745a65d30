/*
 * CheckpointService subclass whose transmitter is a fresh AeonOperationsLogsClient.
 */
package com.ixravio.ion.operations;

import com.ixravio.ion.security.AeonOperationsLogsClient;

/**
 * CheckpointService that transmits through the AeonOperationsLogsClient.
 */

public class IonAuthnCheckpointService extends CheckpointService
{

    @Override
    public ServerTransmitter createTransmitter()
    {
        // A new client is built on each call rather than reused.
        return new AeonOperationsLogsClient();
    }

}
