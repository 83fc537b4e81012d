/*
 * Hashes text to an MD5 hex string.
 */
package com.talbeto.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DeviceUtils {
    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text.
     */
    public static String toMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff reads the byte as unsigned, so -1 prints as ff and 10 as 0a, always two
                // digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Turns the checked lookup error into an unchecked one.
            throw new RuntimeException(e);
        }
    }
}
