package com.norritec.shared.common;

/**
 * Replacement for the outside string helpers the tools were written against.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /** The two lower-case hex digits of each byte, in order. */
    public static String getHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static boolean isBlankOrNull(String value) {
        return value == null || value.trim().isEmpty();
    }
}
