/*
 * Static string checks: email shape via the Android address pattern, and emptiness.
 */
package fr.zaldevex.util;

import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Simple class to validate strings.
 */
public class Validator {

    public static boolean isEmailValid(String email) {
        boolean result = false;
        // Null or input of three characters or fewer returns false without matching.
        if ((email != null) && (email.length() > 3)) {
            Matcher m = Patterns.EMAIL_ADDRESS.matcher(email);
            result = m.matches();
        }
        return result;
    }

    public static boolean isEmptyOrNullstr(String sStr) {
        // The literal text "null" also counts as empty.
        return sStr == null || sStr.equals(null) || sStr.equals("") || sStr.equals("null");
    }
}
