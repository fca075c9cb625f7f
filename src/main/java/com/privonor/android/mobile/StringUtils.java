/*
 * Formats text in the default locale, returning the pattern unchanged for null args.
 */
package com.privonor.android.mobile;

import java.util.Locale;

public final class StringUtils {
    static String format(String format, Object... args) {
        return args != null ? String.format(Locale.getDefault(), format, args) : format;
    }
}
