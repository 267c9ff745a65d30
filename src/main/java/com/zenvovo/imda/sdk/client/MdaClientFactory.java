package com.zenvovo.imda.sdk.client;

import android.content.Context;

import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.utils.Utils;

import java.security.InvalidParameterException;

/**
 * Main entry point for MDA SDK.
 * Use {@link #create} to obtain a client for requests to MDA.
 */
public final class MdaClientFactory {
    private MdaClientFactory() {
    }

    /**
     * Creates a Mobile Device Access Client. If MDA is not installed on the device, STUB client would be created, which responds on every request with {@link MdaSdkResult#mdaIsNotInstalled}.  
     * Safe to call in UI thread.
     * 
     * @param context application context, not null
     * @return a MDA Client instance, might be STUB client, not null
     */
    public static IMdaClient create(Context context) {
        if (context == null) {
            throw new InvalidParameterException("Null parameter: context");
        }
        if (!Utils.isMdaInstalled(context)) {
            return new MdaStubClient(MdaSdkResult.mdaIsNotInstalled);
        }
        
        return new MdaClient(context);
    }
}
