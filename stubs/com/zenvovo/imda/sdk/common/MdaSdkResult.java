// Stand-in for the Zenvovo MDA SDK's result codes (com.zenvovo.imda.sdk.common, not published): the codes the
// client library names, plus noUserCredentials, which the MDA service stand-in answers when nobody is signed in.
package com.zenvovo.imda.sdk.common;

public enum MdaSdkResult {
    success, mdaIsNotInstalled, serviceBindingFailed, exceptionConnectingToService, exceptionOnSdkClientSide,
    noUserCredentials;

    public long getId() {
        return ordinal();
    }

    public static MdaSdkResult fromId(long id) {
        for (MdaSdkResult result : values()) {
            if (result.getId() == id) {
                return result;
            }
        }
        return exceptionOnSdkClientSide;
    }
}
