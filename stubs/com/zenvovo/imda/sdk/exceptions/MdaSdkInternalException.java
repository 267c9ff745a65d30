// Stand-in for the Zenvovo MDA SDK's internal exception (com.zenvovo.imda.sdk.exceptions, not published).
package com.zenvovo.imda.sdk.exceptions;

public class MdaSdkInternalException extends Exception {
    public MdaSdkInternalException(String message) {
        super(message);
    }
}
