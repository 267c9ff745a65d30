// Stand-in for the Zenvovo MDA SDK's credential field names (com.zenvovo.imda.sdk.common, not published).
package com.zenvovo.imda.sdk.common;

public enum CredentialField {
    username;

    public String getId() {
        return name();
    }
}
