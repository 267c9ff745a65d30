package com.ixravio.ion.util;

import android.text.TextUtils;


public final class Validate {

    /**
     * Throws {@link ValidateException} when {@code argument} is null.
     *
     * @param argument Argument to check for nullability.
     * @param argName  Argument name for the exception.
     */
    public static void checkNotNull(Object argument, String argName) {
        if (argument == null) {
            throw new ValidateException("Argument '" + argName + "' cannot be null");
        }
    }

    /**
     * Throws {@link ValidateException} when {@code argument} is null or empty.
     *
     * @param argument Argument to check for nullability or emptiness
     * @param argName  Argument name for the exception.
     */
    public static void checkNotEmpty(String argument, String argName) {
        if (TextUtils.isEmpty(argument)) {
            throw new ValidateException("Argument '" + argName + "' cannot be null or empty");
        }
    }
}
