/*
 * Null-tolerant string checks: an email must match Android's EMAIL_ADDRESS pattern in full, and
 * non-empty means neither null nor zero length.
 */
package com.ixleto.thundervpn.util;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationUtil {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }
}
