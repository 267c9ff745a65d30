package com.ixravio.ion.operations;

public interface ServerTransmitter {
}
