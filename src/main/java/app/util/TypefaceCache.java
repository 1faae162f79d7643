/*
 * Caches Typeface objects by string key in a map, reachable through a static instance field.
 */
package app.util;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    public static TypefaceCache instance;
    public Map<String, Typeface> typefaces = new HashMap();

    public TypefaceCache() {
    }
}
