package com.ixravio.ion.request.security;

import java.util.Map;

/**
 * A recorded request/response transaction, as kept in the transactions directory for mock mode.
 */
public class ResponseRecord {
    public Map<String, String> requestHeaders;
}
