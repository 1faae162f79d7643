/*
 * Shared evaluateJavascript callback that receives the script result as a string and discards it.
 */
package app.webview.js;

import android.webkit.ValueCallback;

public final class NoOpValueCallback<T> implements ValueCallback {
    public static final NoOpValueCallback INSTANCE = new NoOpValueCallback<>();

    @Override
    public void onReceiveValue(Object result) {
        String value = (String)result;
    }
}
