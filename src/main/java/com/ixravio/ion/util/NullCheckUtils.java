package com.ixravio.ion.util;

/**
 * Utility methods for some common checks around null-ness of objects.
 */
public final class NullCheckUtils {

    /**
     * Check if the input string is null or empty.
     * <p/>
     * If the method receives a reference to a null object instance, it will return true.
     * If the method receives a string with no characters, it will return true.
     *
     * @param input The string that may or may not be either null or empty.
     * @return True if null or empty.
     */
    public static boolean isNullOrEmpty(String input) {
        return input == null || input.isEmpty();
    }
}
