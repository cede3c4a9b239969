package com.a.a.a;

/**
 * Stand-in for the obfuscated outside argument-check class com.a.a.a.a_2 (checkNotNull /
 * checkArgument semantics).
 */
public final class a_2 {
    private a_2() {
    }

    /** checkNotNull */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** checkArgument */
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
