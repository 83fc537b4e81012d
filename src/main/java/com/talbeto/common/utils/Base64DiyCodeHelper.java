package com.talbeto.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 over UTF-8 text, written with the project's own alphabet in place of the standard one.
 * The server decodes the "data" parameter and encodes its replies the same way.
 */
public class Base64DiyCodeHelper {
    private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String DIY = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm5432109876-_";

    public static String encode(String text) {
        String std = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        return translate(std, STANDARD, DIY);
    }

    public static String decode(String text) {
        String std = translate(text.trim(), DIY, STANDARD);
        return new String(Base64.getDecoder().decode(std), StandardCharsets.UTF_8);
    }

    private static String translate(String text, String from, String to) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int n = from.indexOf(c);
            sb.append(n < 0 ? c : to.charAt(n));
        }
        return sb.toString();
    }
}
