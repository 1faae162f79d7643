package text;

import android.util.Log;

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

    /**
     * Logs text + value as a warning under the given tag.
     */
    public static void warnWithInt(String text, int value, String tag) {
        Log.w(tag, text + value);
    }

    /**
     * Logs text followed by suffix as a warning under the given tag.
     */
    public static void warnWithText(String text, String suffix, String tag) {
        Log.w(tag, text + suffix);
    }

    public static String concatLong(String s, long l) {
        return s + l;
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
     * Appends the parser's position description and suffix to the caller's builder, then returns the
     * builder's full text.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String string) {
        return new StringBuilder().append(string);
    }

    public static StringBuilder newBuilderWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }
}
