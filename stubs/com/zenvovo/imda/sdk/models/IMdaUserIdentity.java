// Stand-in for the Zenvovo MDA SDK's identity model (com.zenvovo.imda.sdk.models, not published).
package com.zenvovo.imda.sdk.models;

public interface IMdaUserIdentity {
    String get(String field);

    String getDisplayName();

    String getDomain();

    String getUsername();
}
