/*
 * Replaces WebView.setFrame so that layout actually stores the frame in the view's position
 * fields, giving the web view a real width and height in tests. Script recording is inherited from
 * ScriptRecorder, so tests using this shadow still collect evaluated scripts.
 */
package app.plugin.speakingcountdown;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import testing.ScriptRecorder;

/**
 * Robolectric's web view provider drops the frame layout gives it (WebView.setFrame goes to the
 * provider), so the view stays 0x0; this keeps the frame as Android's provider does, so the bridge
 * converts page rects against the web view's real size. Records scripts like ScriptRecorder.
 */
@Implements(WebView.class)
public class LaidOutWebView extends ScriptRecorder {
    @RealObject
    private WebView view;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The change flag is computed before any field is written, so it compares the old frame
        // with the new one.
        boolean changed = view.getLeft() != left || view.getTop() != top || view.getRight() != right || view.getBottom() != bottom;
        // The fields are private to View, so they are written by reflection on View.class rather
        // than on the WebView subclass.
        ReflectionHelpers.setField(android.view.View.class, view, "mLeft", left);
        ReflectionHelpers.setField(android.view.View.class, view, "mTop", top);
        ReflectionHelpers.setField(android.view.View.class, view, "mRight", right);
        ReflectionHelpers.setField(android.view.View.class, view, "mBottom", bottom);
        return changed;
    }
}
