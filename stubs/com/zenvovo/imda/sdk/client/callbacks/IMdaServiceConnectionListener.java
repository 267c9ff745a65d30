// Stand-in for the Zenvovo MDA SDK's connection callback (com.zenvovo.imda.sdk.client.callbacks, not published).
package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

public interface IMdaServiceConnectionListener {
    void onConnected();

    void onConnectionFailed(MdaSdkResult result);

    void onDisconnected();
}
