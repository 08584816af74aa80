package com.zallador.metering.agent.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utilities class for strings.
 */
public final class StringUtils {
    private StringUtils() {
        // prevent instances
    }

    /**
     * Almost like {@code assert}, but does not depend on assertions being turned on. Uses a plain "if" and throws
     * {@link IllegalArgumentException}.
     * 
     * @param str The string to check for null or empty.
     * @param exceptionMessage The message of the exception, thrown when the string is null or empty.
     */
    public static void assertNotNullOrEmpty(String str, String exceptionMessage) {
        // Uses an explicit check instead of assert, so the check runs even when assertions are
        // off.
        if (isNullOrEmpty(str)) {
            throw new IllegalArgumentException(exceptionMessage);
        }
    }

    /**
     * Checks if string is null or empty.
     * 
     * @param str The string to be checked.
     * @return {@code true} if the string is {@code null} or empty, {@code false} otherwise.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Returns the string which should be used as environment variable. The pattern is:
     * {@code <replace '.' with '_' and transform to upper case>}.
     * 
     * @param propKey The property key, e.g. {@code cce.connection.string}
     * @return The environment variable key, e.g. {@code CCE_CONNECTION_STRING}
     */
    public static String getEnvVarKey(String propKey) {
        // Locale.ENGLISH keeps upper-casing stable under locales such as Turkish, where 'i' would
        // not map to 'I'; null input throws NullPointerException.
        return propKey.replace('.', '_').toUpperCase(Locale.ENGLISH);
    }

    /**
     * Shrink the classname if possible to the desired max size. This function expects a fully qualified classname as
     * input. If the classname is shorter than the desired max length, then the classname will simply be padded with
     * spaces and no change will be applied. If the classname is longer than the desired max length, then the classname
     * will be shrinked. The shrink in that case will be only in package names. Package names will be shrinked by
     * keeping the first name and the classname. All other package names will be mapped to only the very first letter
     * of the name. Example:
     * 
     * com.company.metering.ods.LongNamedClass => com.c.m.o.LongNamedClass with additional spaces for padding.
     * 
     * Note: If the input classname is shorter than the max length, it will be only padded with spaces. If the input is
     * exactly the max length, then it will be untouched and returned as such.
     * 
     * @param classname The fully qualified classname.
     * @param maxClassnameLength The desired max length for the classname.
     * @return The classname shrinked to the desired max length (if possible).
     */
    public static String normalizeClassnameToMaxLength(String classname, int maxClassnameLength) {
        StringBuilder composedClassname = new StringBuilder();
        // Inputs of exactly maxClassnameLength get zero padding and come back unchanged.
        if (classname.length() <= maxClassnameLength) {
            composedClassname.append(classname);
            composedClassname.append(fillWithSpaces(classname, maxClassnameLength));
            return composedClassname.toString();
        }

        // Shrinking keeps only the first and last segments whole, so the result can still exceed
        // the limit for a very long simple name.
        String shrinkedClassname = getClassnameWithShrinkedPackages(classname);
        composedClassname.append(shrinkedClassname);

        // if the shrinked classname is still longer than allowed, leave it as is.
        if (shrinkedClassname.length() < maxClassnameLength) {
            composedClassname.append(fillWithSpaces(shrinkedClassname, maxClassnameLength));
        }

        return composedClassname.toString();
    }

    /**
     * Splits a string into like size chunks separated by a delimeter.
     * 
     * @param string The string to be splitted into chunks.
     * @param delimeter The delimeter to be used to split the string.
     * @param chunks The number of chunks to be returned.
     * @return List of chunks (substrings) of the provided string.
     */
    public static List<String> splitStringToChunksByDelimeter(String string, String delimeter, int chunks) {
        List<String> stringChunks = new ArrayList<>(chunks);
        // The delimiter is a regular expression, so "." or "|" must be escaped; trailing empty
        // elements are dropped by String.split.
        String[] elements = string.split(delimeter);
        int elementSize = elements.length;
        // Integer division: 10 elements into 3 chunks gives chunkSize 3, producing chunks of 3, 3
        // and 4 elements because the final chunk takes the remainder. If chunks exceeds the
        // element count, chunkSize is 0 and the modulo below throws ArithmeticException; chunks of
        // 0 throws at this line.
        int chunkSize = elementSize / chunks;
        StringBuilder currentChunk = new StringBuilder();
        for (int i = 0; i < elementSize; i++) {
            int nextIdx = i + 1;
            boolean lastChunk = (nextIdx == elementSize);

            currentChunk.append(elements[i]);
            if (!lastChunk) {
                currentChunk.append(delimeter);
            }

            // The chunks > 1 guard stops cutting once one chunk remains, so all leftover elements
            // go into the last chunk. A trailing delimiter is appended between elements only,
            // never after the last.
            if (lastChunk || (nextIdx % chunkSize == 0) && chunks > 1) {
                stringChunks.add(currentChunk.toString());
                currentChunk.setLength(0);
                chunks--;
            }
        }

        return stringChunks;
    }

    private static String getClassnameWithShrinkedPackages(String fullyQualifiedClassname) {
        String[] packageNamespaces = fullyQualifiedClassname.split("\\.");
        StringBuilder shrinkedPackageName = new StringBuilder();
        // A name without dots yields a single segment and is returned unchanged after the loop;
        // with one dot both segments stay whole.
        shrinkedPackageName.append(packageNamespaces[0]);
        for (int i = 1; i < (packageNamespaces.length - 1); i++) {
            // charAt(0) throws StringIndexOutOfBoundsException on an empty segment, e.g. from
            // consecutive dots.
            shrinkedPackageName.append(".").append(packageNamespaces[i].charAt(0));
        }
        if (packageNamespaces.length > 1) {
            shrinkedPackageName.append(".").append(packageNamespaces[packageNamespaces.length - 1]);
        }
        return shrinkedPackageName.toString();
    }

    private static String fillWithSpaces(String classname, int maxClassnameLength) {
        StringBuilder spaces = new StringBuilder();
        // A negative spaceSize yields an empty string, so over-length names get no padding.
        int spaceSize = maxClassnameLength - classname.length();
        for (int i = 0; i < spaceSize; i++) {
            spaces.append(" ");
        }
        return spaces.toString();
    }
}
