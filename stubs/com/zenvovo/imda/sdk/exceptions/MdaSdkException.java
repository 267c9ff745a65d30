// Stand-in for the Zenvovo MDA SDK's checked exception (com.zenvovo.imda.sdk.exceptions, not published).
package com.zenvovo.imda.sdk.exceptions;

public class MdaSdkException extends Exception {
    public MdaSdkException(String message) {
        super(message);
    }
}
