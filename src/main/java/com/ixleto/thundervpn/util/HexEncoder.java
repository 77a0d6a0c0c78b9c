/*
 * Turns a string into lowercase hex, two digits per byte of its platform-default-charset encoding;
 * null gives an empty string.
 */
package com.ixleto.thundervpn.util;

public class HexEncoder {


    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static HexEncoder instance;


    public static String toHex(String data) {
        if (data == null) {
            return "";
        }
        return toHex(data.getBytes());
    }


    private static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking before the unsigned shift keeps the index in 0..15 for negative bytes, so
            // byte 0x9C gives "9c".
            out[2 * i] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[2 * i + 1] = HEX_DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

}
