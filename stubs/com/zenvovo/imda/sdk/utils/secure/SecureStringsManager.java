// Stand-in for the Zenvovo MDA SDK's secure string registry (com.zenvovo.imda.sdk.utils.secure, not published).
package com.zenvovo.imda.sdk.utils.secure;

import java.util.ArrayList;
import java.util.List;

public final class SecureStringsManager {
    private static final SecureStringsManager sInstance = new SecureStringsManager();
    private final List<SecureString> mStrings = new ArrayList<>();

    public static SecureStringsManager getInstance() {
        return sInstance;
    }

    synchronized void add(SecureString string) {
        mStrings.add(string);
    }

    public synchronized void freeUpSecureStrings() {
        for (SecureString string : mStrings) {
            string.free();
        }
        mStrings.clear();
    }
}
