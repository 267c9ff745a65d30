package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class DeviceStorageMap$1 extends TypeToken<HashMap<String,String>> {
    public DeviceStorageMap$1(DeviceStorageMap map) {
    }
}
