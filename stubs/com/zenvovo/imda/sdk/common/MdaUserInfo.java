// Stand-in for the Zenvovo MDA SDK's user identity keys (com.zenvovo.imda.sdk.common, not published).
package com.zenvovo.imda.sdk.common;

public enum MdaUserInfo {
    username, displayName, domain
}
