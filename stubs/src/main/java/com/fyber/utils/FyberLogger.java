/* Stand-in for the Fyber SDK's FyberLogger (the real SDK is not served by Maven Central). */
package com.fyber.utils;

import java.util.ArrayList;
import java.util.List;

public class FyberLogger {
    private static final List<LoggerListener> listeners = new ArrayList<>();
    private static boolean enabled;

    public enum Level {
        DEBUG,
        ERROR,
        INFO,
        VERBOSE,
        WARNING
    }

    private FyberLogger() {
    }

    /**
     * Listeners are stored, never called; the real logger passes messages to them.
     */
    public static synchronized void addLoggerListener(LoggerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeLoggerListener(LoggerListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void enableLogging(boolean enable) {
        enabled = enable;
    }
}
