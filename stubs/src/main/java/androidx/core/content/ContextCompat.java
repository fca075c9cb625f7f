/* Stand-in for AndroidX core's ContextCompat (the real library is an AAR not served as a jar). */
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
