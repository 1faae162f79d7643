package app.webview.js;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

// Type used to parse the JSON params of a javascript call into a map.
public final class MapTypeToken extends TypeToken<Map<String, ? extends Object>> {
}
