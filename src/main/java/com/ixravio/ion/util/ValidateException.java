/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.ixravio.ion.util;

public class ValidateException extends RuntimeException {

    public ValidateException(String detailMessage) {
        super(detailMessage);
    }

}
