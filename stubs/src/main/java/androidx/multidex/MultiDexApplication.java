/* Stand-in for AndroidX's MultiDexApplication (the real library is an AAR not served as a jar);
   the platform loads every dex file itself, so a plain Application is enough. */
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
