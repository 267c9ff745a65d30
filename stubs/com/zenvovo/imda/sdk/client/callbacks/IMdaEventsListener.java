// Stand-in for the Zenvovo MDA SDK's event callback (com.zenvovo.imda.sdk.client.callbacks, not published).
package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaEvent;

public interface IMdaEventsListener {
    void onEvent(MdaEvent event);
}
