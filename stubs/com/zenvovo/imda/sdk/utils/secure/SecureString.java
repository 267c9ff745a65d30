// Stand-in for the Zenvovo MDA SDK's secure string (com.zenvovo.imda.sdk.utils.secure, not published): keeps the
// characters in an array that SecureStringsManager wipes when the SDK frees up its strings.
package com.zenvovo.imda.sdk.utils.secure;

import java.util.Arrays;

public final class SecureString {
    private final char[] mChars;

    public SecureString(String value) {
        mChars = value.toCharArray();
        SecureStringsManager.getInstance().add(this);
    }

    void free() {
        Arrays.fill(mChars, '\0');
    }

    public String toInsecureString() {
        return new String(mChars);
    }
}
