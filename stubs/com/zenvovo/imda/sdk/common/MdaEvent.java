// Stand-in for the Zenvovo MDA SDK's event ids (com.zenvovo.imda.sdk.common, not published).
package com.zenvovo.imda.sdk.common;

public enum MdaEvent {
    unknown, userLogout, userDataReady;

    public int getId() {
        return ordinal();
    }

    public static MdaEvent fromInt(int id) {
        for (MdaEvent event : values()) {
            if (event.getId() == id) {
                return event;
            }
        }
        return unknown;
    }
}
