package com.a.a.c;

/**
 * Stand-in for the obfuscated outside string helper class com.a.a.c.a_2 (nullToEmpty /
 * isNullOrEmpty semantics).
 */
public final class a_2 {
    private a_2() {
    }

    /** nullToEmpty */
    public static String a(String string) {
        return string == null ? "" : string;
    }

    /** isNullOrEmpty */
    public static boolean b(String string) {
        return string == null || string.isEmpty();
    }
}
