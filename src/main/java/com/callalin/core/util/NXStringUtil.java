package com.callalin.core.util;

public class NXStringUtil {

    public static boolean isNotNull(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Keeps the domain and at most the first two characters of the name, masking at least one:
     * "john@example.com" gives "jo**@example.com" and "a@example.com" gives "*@example.com".
     */
    public static String getMaskedEmail(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        if (at < 0) {
            at = email.length();
        }
        int keep = Math.max(0, Math.min(2, at - 1));
        StringBuilder masked = new StringBuilder(email.substring(0, keep));
        for (int i = keep; i < at; i++) {
            masked.append('*');
        }
        return masked.append(email.substring(at)).toString();
    }
}
