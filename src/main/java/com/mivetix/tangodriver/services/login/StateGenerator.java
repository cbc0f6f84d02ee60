/*
 * Builds an eight-digit decimal string from SecureRandom whose first digit is never zero and which
 * holds at most four zeros; any later zero is redrawn until it is non-zero.
 */
package com.mivetix.tangodriver.services.login;

import java.security.SecureRandom;
import java.util.Random;

public class StateGenerator {
    private static final String TAG = "State Generator";
    private static final int DIGIT_LENGTH = 8;
    private static final int NUMBER_RANGE = 10;

    public static String generateRandomState() {
        final StringBuilder builder = new StringBuilder();
        final Random generator = new SecureRandom();
        int zeroCounter = 0;

        for (int index = 0; index < DIGIT_LENGTH; index++) {
            // The unsigned shift clears the sign bit, so the remainder is always 0 to 9, never
            // negative.
            int randomDigit = (generator.nextInt() >>> 1) % NUMBER_RANGE;

            if (index == 0 && randomDigit == 0) {

                // If first digit is zero, generate new value
                // until we get non-zero.

                do {
                    randomDigit = (generator.nextInt() >>> 1) % NUMBER_RANGE;
                } while (randomDigit == 0);
            } else if (randomDigit == 0) {

                // Allow only four zeros.

                if (zeroCounter < 4) {
                    zeroCounter++;
                } else {

                    // Remove zero from possible values.

                    while (randomDigit == 0) {
                        randomDigit = (generator.nextInt() >>> 1) % NUMBER_RANGE;
                    }
                }
            }
            builder.append(randomDigit);
        }

        return builder.toString();
    }
}
