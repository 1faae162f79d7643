/*
 * Tolerant value conversions for page parameters: each converter returns a parsed value, or a
 * fallback instead of throwing, and a set lowest mask bit replaces the given fallback with 0 or
 * the empty string. toInt funnels into toLong and the masked string forms into toStringValue, so
 * each rule lives in one method.
 */
package app.util;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

/**
 * Value conversions for the loosely typed maps that Gson makes of page parameters (numbers arrive
 * as Double), and small helpers. A mask with bit 1 set means "use the default value".
 */
public final class AppUtils {

    public static <T> ArrayList<T> arrayListOf(T[] values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    public static KClass<?> getKotlinClass(Class<?> cls) {
        return Reflection.getOrCreateKotlinClass(cls);
    }

    public static int toInt(Object value, int defaultValue, int mask) {
        // The mask is resolved here and 0 passed on; the long is then cut to int, so 3000000000
        // becomes -1294967296.
        return (int) toLong(value, (mask & 1) != 0 ? 0 : defaultValue, 0);
    }

    public static int toIntOrDefault(Object value, int defaultValue, int mask) {
        return toInt(value, defaultValue, mask);
    }

    public static long toLong(Object value, long defaultValue, int mask) {
        if ((mask & 1) != 0) defaultValue = 0;
        // Numbers are truncated toward zero, so a Gson 2.9 gives 2.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Other values go through their text: "12.7" gives 12, while null becomes "null" and
            // falls to the default.
            return (long) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toStringValue(Object value, String defaultValue, int mask) {
        if ((mask & 1) != 0) defaultValue = "";
        // Non-null values use toString, so a Gson number 3 gives "3.0".
        return value == null ? defaultValue : value.toString();
    }

    public static String toStringOrDefault(Object value, String defaultValue, int mask) {
        return toStringValue(value, defaultValue, mask);
    }

    public static String toStringOrDefault(Object value, String defaultValue) {
        // Unlike the masked overload, a non-String such as 5.0 gives the default, not its text.
        return value instanceof String ? (String) value : defaultValue;
    }

    public static boolean toBooleanOrDefault(Object value, boolean defaultValue) {
        if (value instanceof Boolean) return (Boolean) value;
        // Strings give true only for "true" in any case; "yes" or "1" give false rather than the
        // default.
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    public static DefaultBandwidthMeter getBandwidthMeter(Context context) {
        return DefaultBandwidthMeter.getSingletonInstance(context);
    }

    /** Closes the resource; a failure while closing after another failure is added to it. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
