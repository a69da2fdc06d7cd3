/*
 * Static string checks that accept null, plus argument assertions. isEmpty counts only zero
 * length, while isBlank also treats whitespace such as " " as blank. Both assert methods throw
 * IllegalArgumentException with the given message.
 */
package com.nortedor.enpass.client.util;

/**
 * Common string checks and assertions.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static void assertNotNull(Object object, String message) {
        assertTrue(object != null, message);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
