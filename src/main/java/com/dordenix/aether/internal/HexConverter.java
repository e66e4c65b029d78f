/*
 * Converts a byte array to upper-case hex text, for example {0x0A, (byte) 0xF3} to "0AF3"; an
 * empty array gives an empty string.
 */
package com.dordenix.aether.internal;

/**
 * Turns bytes into upper-case hexadecimal text, two digits a byte.
 */
public class HexConverter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops sign extension: byte -13 becomes 243, whose high nibble 15 and low
            // nibble 3 give "F3".
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }
}
