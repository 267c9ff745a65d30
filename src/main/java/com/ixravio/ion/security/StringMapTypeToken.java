package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class StringMapTypeToken extends TypeToken<HashMap<String,String>> {
    public StringMapTypeToken(DeviceStorageMap map) {
    }
}
