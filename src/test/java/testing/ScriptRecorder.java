/*
 * A Robolectric shadow for WebView that appends every script passed to evaluateJavascript to a
 * static list, and then carries on with the usual shadow handling. Tests read the bridge's replies
 * from that list in order.
 */
package testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script evaluated in a web view (the page side's view of the bridge's replies). */
@Implements(WebView.class)
public class ScriptRecorder extends ShadowWebView {
    /**
     * One list for all web views, kept across tests, so tests clear it themselves. Access is
     * guarded by synchronizing on the list.
     */
    public static final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Scripts may be evaluated off the test thread, and this lock is shared with Host.exec's
        // copy.
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
