package com.zallador.metering.agent.impl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Custom Util class to hash.
 *
 */
public final class HashUtils {

    private HashUtils() {
        // prevent instances
    }

    /**
     * Takes a string and hashes it via the sha-256 algorithm, which produces a 32 byte hash.
     * 
     * @param input The string to be hashed. This is the value passed to the digestion algorithm.
     * @return String the hash of the input string as upper case hex.
     * @throws NoSuchAlgorithmException if no Provider supports a MessageDigestSpi implementation for the specified
     *             algorithm.
     */
    public static String hashStringWithSha256(String input) throws NoSuchAlgorithmException {
        // Output is always 64 upper-case hex characters, since each of the 32 digest bytes becomes
        // two digits.
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        // Characters outside ASCII are encoded as '?', so two inputs differing only in non-ASCII
        // characters hash the same; a null input throws NullPointerException.
        digester.update(input.getBytes(StandardCharsets.US_ASCII));

        // load the array of bytes from the SHA-256 message digestion.
        byte[] digest = digester.digest();

        StringBuilder result = new StringBuilder();
        for (byte b : digest) {
            // The %02x format keeps leading zeros, so byte 0x0A becomes "0a" rather than "a" and
            // the length stays fixed.
            result.append(String.format("%02x", b));
        }

        return result.toString().toUpperCase(Locale.ENGLISH);
    }
}
