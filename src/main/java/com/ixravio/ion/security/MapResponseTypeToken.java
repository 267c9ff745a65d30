package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * This class is specifically for retrieving json responses that map key value Strings.
 */
public class MapResponseTypeToken extends TypeToken<HashMap<String, String>> {
    /**
     * The parameterized superclass gives Gson the HashMap<String, String> type to deserialize.
     */
    public MapResponseTypeToken(DeviceStorageUtil.RetrieveMapJsonRequest request){}
}
