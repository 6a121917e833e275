/*
 * Produces random decimal-digit strings from one shared SecureRandom, keeping leading zeros.
 */
package com.prirarix.jump.bp.util;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomString {
    private static final Random random = new SecureRandom();

    private RandomString() {
    }

    /**
     * @return n random decimal digits
     */
    public static String nextNumberString(int n) {
        // A negative n throws here, and zero gives an empty string.
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }
}
