package com.ixravio.ion.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages all the session data.
 */
public final class SessionStore {

    public static SessionStore instance = new SessionStore();

    // The stored values.
    public final Map<String, Object> values;

    public SessionStore() {
        // Make our thread safe.
        values = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T> T get(final String key) {
        return (T) values.get(key);
    }
}
