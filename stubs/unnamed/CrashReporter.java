/*
 * Stand-in for the crash-reporting service, which can't be had here: it writes each reported
 * exception to Android's log instead of sending it.
 */
package unnamed;

import android.util.Log;

public class CrashReporter {
    public static void logException(Throwable e) {
        Log.e("CrashReporter", "Reported exception", e);
    }
}
