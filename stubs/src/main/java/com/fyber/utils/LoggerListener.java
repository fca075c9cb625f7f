/* Stand-in for the Fyber SDK's LoggerListener (the real SDK is not served by Maven Central). */
package com.fyber.utils;

public interface LoggerListener {
    void log(FyberLogger.Level level, String tag, String message, Exception exception);
}
