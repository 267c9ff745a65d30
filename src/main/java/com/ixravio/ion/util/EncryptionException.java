/*
 * Checked exception that wraps the underlying cause of an encryption failure.
 */
package com.ixravio.ion.util;

public class EncryptionException extends Exception {
    public EncryptionException(Throwable throwable) {
        super(throwable);
    }
}
