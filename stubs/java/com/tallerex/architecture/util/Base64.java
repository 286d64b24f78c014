/*
 * Stand-in for the Play in-app billing helper's Base64 (com.tallerex.architecture.util), which
 * can't be had here: standard Base64 (RFC 4648, with padding) of a byte array.
 */
package com.tallerex.architecture.util;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
