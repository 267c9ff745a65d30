package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

public final class DeviceStorageUtilClosure7 extends TypeToken<Boolean> {
}
