package com.ixravio.ion.security;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

/**
 * This class is specifically for retrieving json <String, String> responses that deserialize into LinkedTreeMap objects.
 */
public class MapResponseValueTypeToken extends TypeToken<LinkedTreeMap<String, String>> {
    /**
     * Gson reads the LinkedTreeMap<String, String> type from this class's parameterized superclass
     * at construction.
     */
    public MapResponseValueTypeToken(DeviceStorageUtil.RetrieveMapJsonRequest request){}
}
