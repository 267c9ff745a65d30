/*
 * Gson type token that describes a plain Boolean value.
 */
package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

public final class DeviceStorageBooleanTypeToken extends TypeToken<Boolean> {
}
