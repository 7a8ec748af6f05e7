/*
 * Hashes text for the backend: the string is encoded as UTF-8 and digested with MD5, and the 16
 * bytes are written as 32 lowercase hex characters.
 */
package com.prirovan.connector.sdk.web;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests used when talking to the backend.
 */
public final class NetworkSecurity {

    private NetworkSecurity() {
    }

    /** @return the MD5 digest of the UTF-8 text, as lowercase hex */
    public static String generateMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, so -1 gives ff and every byte
                // takes exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
