// Stand-in for the Zenvovo MDA SDK's MDA states (com.zenvovo.imda.sdk.common, not published).
package com.zenvovo.imda.sdk.common;

public enum MdaState {
    unknown, userLoggedOut, userLoggedIn;

    public static MdaState fromId(long id) {
        for (MdaState state : values()) {
            if (state.ordinal() == id) {
                return state;
            }
        }
        return unknown;
    }
}
