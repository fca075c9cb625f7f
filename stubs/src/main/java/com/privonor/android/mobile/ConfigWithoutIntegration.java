/* Stand-in for the Privonor mobile billing client's ConfigWithoutIntegration sections (the real library is not served as a jar). */
package com.privonor.android.mobile;

public final class ConfigWithoutIntegration {
    private ConfigWithoutIntegration() {
    }

    public static class Common {
        private final boolean debugEnabled;
        private final LogLevel logLevel;
        private final boolean sandboxEnabled;

        private Common(boolean debugEnabled, LogLevel logLevel, boolean sandboxEnabled) {
            this.debugEnabled = debugEnabled;
            this.logLevel = logLevel;
            this.sandboxEnabled = sandboxEnabled;
        }

        public static Common getDefault() {
            return new Common(false, LogLevel.ERROR, false);
        }

        public Common withDebugEnabled(boolean debugEnabled) {
            return new Common(debugEnabled, logLevel, sandboxEnabled);
        }

        public Common withLogLevel(LogLevel logLevel) {
            return new Common(debugEnabled, logLevel, sandboxEnabled);
        }

        public Common withSandboxEnabled(boolean sandboxEnabled) {
            return new Common(debugEnabled, logLevel, sandboxEnabled);
        }
    }

    public static class Payments {
        private final boolean queryCancellationReasonEnabled;
        private final Activity activity;

        private Payments(boolean queryCancellationReasonEnabled, Activity activity) {
            this.queryCancellationReasonEnabled = queryCancellationReasonEnabled;
            this.activity = activity;
        }

        // A null activity leaves the choice of payment screen to the library.
        public static Payments getDefault() {
            return new Payments(false, null);
        }

        public Payments withQueryCancellationReasonEnabled(boolean enabled) {
            return new Payments(enabled, activity);
        }

        public Payments withActivity(Activity activity) {
            return new Payments(queryCancellationReasonEnabled, activity);
        }

        public static class Activity {
            private final String kind;

            private Activity(String kind) {
                this.kind = kind;
            }

            public static Activity forSystem() {
                return new Activity("system");
            }
        }
    }

    public static class Analytics {
        private Analytics() {
        }

        public static Analytics getDefault() {
            return new Analytics();
        }
    }
}
