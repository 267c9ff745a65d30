package com.ixravio.ion.security;

import com.google.gson.reflect.TypeToken;

public final class DeviceStorageUtilClosure8 extends TypeToken<Boolean> {
}
