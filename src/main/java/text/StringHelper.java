package text;

import android.util.Log;

import f.a.a.a.t0.e.q;
import f.a.a.a.t0.e.z.b;
import f.a.a.a.t0.m.a1;
import f.a.a.a.t0.m.i1.h_2;
import f.a.a.a.z;
import kotlin.jvm.internal.Intrinsics;

import ui.host.common.ActivityHost;

import org.xmlpull.v1.XmlPullParser;

// Shared string building and logging helpers
public class StringHelper {
    public static String concatInt(String s, int i1) {
        return s + i1;
    }

    /**
     * Joins the parts in order, e.g. "w=", 3, ",h=", 4 gives "w=3,h=4".
     */
    public static String concatIntPair(String s, int i1, String s2, int i2) {
        return s + i1 + s2 + i2;
    }

    /**
     * Returns the builder, not a String, so callers can keep appending.
     */
    public static StringBuilder joinMixed(String s, int i1, String s2, int i2, String s3) {
        return new StringBuilder().append(s).append(i1).append(s2).append(i2).append(s3);
    }

    public static StringBuilder concatBuilder(String s, String s2) {
        return new StringBuilder().append(s).append(s2);
    }

    public static StringBuilder concatWithType(String s, h_2 h2, String s2) {
        return new StringBuilder().append(s).append(h2).append(s2);
    }

    public static q mergeMessages(q q2, q q3) {
        q.c c = q.y(q2);
        c.l(q3);
        return c.o();
    }

    /**
     * Logs string + a as a warning under the tag msg.
     */
    public static void warnWithInt(String string, int a, String msg) {
        Log.w(msg, string + a);
    }

    /**
     * msg is the log tag; the logged text is string followed by a.
     */
    public static void warnWithText(String string, String a, String msg) {
        Log.w(msg, string + a);
    }

    public static boolean isEmptyResult(z.a q) { return a1.g(q.o().j().c()); }

    public static boolean requireBoolean(b.b_2 b, int b1, String msg) {
        Boolean bool = b.d(b1);
        Intrinsics.checkNotNullExpressionValue(bool, msg);
        // Unboxing means that if a null from d reaches this line, it throws NullPointerException.
        return bool;
    }

    public static String concatLong(String s, long l) {
        return s + l;
    }

    /**
     * Uses the object's toString(); a null object appears as "null".
     */
    public static String concatWithObject(String string, ActivityHost object, String string2) {
        return string + object + string2;
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Modifies the caller's builder as well as returning its full text.
     */
    public static String appendAndGet(StringBuilder builder, String b, String c) {
        builder.append(b);
        builder.append(c);
        return builder.toString();
    }

    /**
     * Appends the parser's position description and n to the caller's builder, then returns the
     * builder's full text.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String n) {
        builder.append(parser.getPositionDescription());
        builder.append(n);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String string) {
        return new StringBuilder().append(string);
    }

    public static StringBuilder newBuilderWithInt(String string, int a, String b) {
        return new StringBuilder().append(string).append(a).append(b);
    }
}
