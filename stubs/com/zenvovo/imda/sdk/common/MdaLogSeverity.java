// Stand-in for the Zenvovo MDA SDK's log levels (com.zenvovo.imda.sdk.common, not published); ids are android.util.Log priorities.
package com.zenvovo.imda.sdk.common;

import android.util.Log;

public enum MdaLogSeverity {
    debug(Log.DEBUG), info(Log.INFO), warning(Log.WARN), error(Log.ERROR);

    private final int mId;

    MdaLogSeverity(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
