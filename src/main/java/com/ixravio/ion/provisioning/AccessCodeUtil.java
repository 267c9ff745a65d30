package com.ixravio.ion.provisioning;

import com.ixravio.ion.util.NullCheckUtils;

import java.util.Locale;

public class AccessCodeUtil {
    /**
     * Alphabet used in forming the access code
     * <p>
     * This alphabet is explicitly ordered and removes characters that are
     * confusing (visually or otherwise). It should not be changed.
     */
    public final static char[] ALPHABET = new char[] {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
            '2', '3', '4', '5', '6', '7', '8', '9' };

    private final static int NUM_1 = 0;
    private final static int NUM_2 = 1;
    private final static int NUM_3 = 2;
    private final static int NUM_4 = 3;
    private final static int NUM_5 = 4;
    private final static int NUM_6 = 5;
    private final static int NUM_7 = 6;

    /**
     * Calculates the maximum region given that all the access codes are 7 digits long
     */
    public final static int MAX_REGION = (ALPHABET.length / 3 * ALPHABET.length) - 1;

    /**
     * Decode the region given the specified access code
     * <p>
     * The region is derived from the sixth and seventh characters, each offset by the
     * sum of the leading characters of the access code.
     *
     * @param accessCode The 7 digit access code
     * @return the region
     * @throws IllegalArgumentException when the specified access code has invalid characters or is an invalid length
     */
    public static String decodeRegion(final String accessCode) throws IllegalArgumentException {
        if (NullCheckUtils.isNullOrEmpty(accessCode)) {
            throw new IllegalArgumentException("Access code cannot be null or empty");
        }

        final char[] chars = accessCode.toLowerCase(Locale.US).toCharArray();
        if (chars.length != 7) {
            throw new IllegalArgumentException("The length of the access code should be 7; actual length = "
                    + accessCode.length());
        }

        // verify access code version by summing the first five characters; the sum should be odd
        int digitTotal = 0;
        for (int i = 0; i < 5; i++) {
            digitTotal += (int) chars[i];
        }
        if (digitTotal % 2 == 0) {
            throw new IllegalArgumentException("Invalid access code version detected");
        }

        // convert character array into a numeric array for the region calculation
        int[] digits = new int[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char theChar = chars[i];
            boolean found = false;
            for (int j = 0; j < ALPHABET.length; j++) {
                if (ALPHABET[j] == theChar) {
                    digits[i] = j;
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("character '" + theChar + "' not allowed");
            }
        }

        // =============================================
        // The following logic uses the Euclidean division algorithm to
        // ensure that the mod result has the same sign as the divisor
        // =============================================

        int sum1 = digits[NUM_1] + digits[NUM_2] + digits[NUM_3];

        // get the first digit using modular arithmetic; may result in negative number
        int thenum1 = (digits[NUM_6] - sum1) % ALPHABET.length;

        // ensure the result has the same sign as the divisor
        if (thenum1 < 0) {
            thenum1 += ALPHABET.length;
        }

        // get the second digit using modular arithmetic; may result in negative number
        int sum2 = sum1 + digits[NUM_4];
        int thenum2 = (digits[NUM_7] - sum2) % ALPHABET.length;

        // ensure the result has the same sign as the divisor
        if (thenum2 < 0) {
            thenum2 += ALPHABET.length;
        }

        int regionval = (((ALPHABET.length) * thenum1) + thenum2) / 3;
        if ((regionval < -1) || (regionval > MAX_REGION)) {
            throw new IllegalArgumentException("region is less than zero or greater than maximum");
        }

        return String.valueOf(regionval + 1);
    }
}
