/*
 * Subclassing Gson's TypeToken captures Boolean as a type readable at runtime.
 */
package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

public class BooleanTypeToken extends TypeToken<Boolean> {
    public BooleanTypeToken(ProvisionedDiscoveryListener listener){}
}
