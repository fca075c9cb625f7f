/* Stand-in for the Privonor mobile billing client's LogLevel (the real library is not served as a jar). */
package com.privonor.android.mobile;

public enum LogLevel {
    VERBOSE,
    ERROR
}
