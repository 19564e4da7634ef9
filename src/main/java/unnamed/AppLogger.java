package unnamed;

import android.util.Log;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.application.BaseMyApplication;

public class AppLogger {
    private static String tag = "AppLogger";

    // Takes the tag from the app's name, so it runs once the application has started
    public static void init() {
        tag = BaseMyApplication.getAppContext().getString(R.string.app_name);
    }

    public static void log(String message) {
        Log.i(tag, message);
    }

    public static void logException(Throwable e, String message) {
        Log.e(tag, message, e);
        CrashReporter.logException(e);
    }
}
