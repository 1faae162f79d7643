/*
 * Logging helpers that write to Android's Log and prefix each message with where it was logged
 * from. Every method passes its text through formatMessage, which reads the current stack trace
 * and picks frames by fixed index. For the prefix to name the right code, formatMessage must be
 * called directly from one of the wrappers here. Methods without a tag argument log under one
 * fixed tag.
 */
package config;

import android.os.Environment;
import android.util.Log;

public final class Logger {
    /**
     * Path to a log directory under the external storage root, ending in a slash and computed once
     * when the class loads.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/log/";

    static {
        System.currentTimeMillis();
    }

    // Prefixes the message with the calling class, method and line, plus the caller's caller when known
    public static String formatMessage(String message) {
        // Any exception in here, for example from too few stack frames, is swallowed, and the
        // message is returned without a prefix.
        try {
            // Frame 0 is formatMessage and frame 1 the wrapper such as debug. Frame 2 is the code
            // that called the wrapper, and frame 3 is that code's caller.
            StackTraceElement[] traces = new Throwable().getStackTrace();
            String outerMethod = "";
            String className = traces[2].getClassName();
            int lineNumber = 0;
            try {
                // Keeps only the simple class name, then drops any nested or anonymous suffix:
                // a.b.Outer$1 becomes Outer.
                if (className.contains(".")) {
                    className = className.substring(className.lastIndexOf(".") + 1);
                }
                if (className.contains("$")) {
                    className = className.substring(0, className.indexOf("$"));
                }
            } catch (Exception unused) {
            }
            if (traces.length > 2) {
                outerMethod = traces[3].getMethodName();
                lineNumber = traces[3].getLineNumber();
            }
            if (outerMethod.length() > 0) {
                message = className + "(" + traces[2].getMethodName() + ":" + traces[2].getLineNumber() + " <- " + outerMethod + ":" + lineNumber + ")\t" + message;
            } else {
                message = className + "(" + traces[2].getMethodName() + ":" + traces[2].getLineNumber() + ")\t" + message;
            }
        } catch (Exception unused) {
        }
        return message;
    }

    public static int debugTagged(String tag, String message) {
        return Log.d(tag, formatMessage(message));
    }

    public static int debug(String str) {
        return Log.d("QProject", formatMessage(str));
    }

    public static int e(String tag, String message) {
        return Log.e(tag, formatMessage(message));
    }

    public static int error(String str) {
        return Log.e("QProject", formatMessage(str));
    }

    public static int info(String str) {
        return Log.i("QProject", formatMessage(str));
    }

    public static int infoTagged(String tag, String message) {
        return Log.i(tag, formatMessage(message));
    }

    public static int verbose(String str) {
        return Log.v("QProject", formatMessage(str));
    }

    public static int warn(String str) {
        return Log.w("QProject", formatMessage(str));
    }
}
