/*
 * Tests how the root web view's chrome client shows a page's fullscreen video. onShowCustomView
 * puts the view in a black frame on the window's decor view and sets FLAG_FULLSCREEN. The back key
 * or onHideCustomView removes the frame and restores the earlier window flags and orientation. The
 * callback is told to hide exactly once. The activity is launched with the country chosen so the
 * root fragment exists, and Host.finish closes it after each test.
 */
package app.webview.fullscreen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brabezo.april30.android.MainActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the page's fullscreen video covers the window; back or the page hides it and restores the window. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {

    private MainActivity activity;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        Host.countryChosen("https://example.org/");
        activity = Host.launch(new Intent().putExtra("url", "https://example.org/"));
        WebView webView = Host.root(activity).getWebView();
        // Captures the chrome client that the fragment registered on its web view, so tests can
        // play the page's side of the calls.
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Counts how often it was told the video is gone, so a test can tell which of two callbacks
     * the code dismissed.
     */
    private static class Callback implements WebChromeClient.CustomViewCallback {
        int hidden;

        public void onCustomViewHidden() {
            hidden++;
        }
    }

    private int flags() {
        return activity.getWindow().getAttributes().flags;
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void videoCoversTheWindowAndBackRestoresIt() {
        int flagsBefore = flags();
        int orientationBefore = activity.getRequestedOrientation();
        // Precondition: the window is not fullscreen before the video is shown.
        assertEquals(0, flagsBefore & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View video = new View(activity);
        Callback callback = new Callback();

        chrome.onShowCustomView(video, callback);
        // The video's parent is the frame the code added, and the frame must hang directly from
        // the decor view.
        ViewGroup frame = (ViewGroup) video.getParent();
        assertSame(activity.getWindow().getDecorView(), frame.getParent());
        assertEquals(0xFF000000, ((ColorDrawable) frame.getBackground()).getColor());
        assertTrue(0 != (flags() & WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // Changing the orientation while the video shows proves that hiding restores the value
        // captured beforehand, not the current one.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // the player turns the screen

        // A return of true means the video took the back key instead of the page or activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(frame.getParent());
        assertEquals(flagsBefore, flags());
        assertEquals(orientationBefore, activity.getRequestedOrientation());
        assertEquals(1, callback.hidden);
    }

    @Test
    public void secondVideoIsRefusedTouchesAreSwallowedAndThePageHidesIt() {
        View video = new View(activity);
        Callback first = new Callback(), second = new Callback();
        chrome.onShowCustomView(video, first);
        // While one video is shown, a second one is refused: its callback is told to hide at once,
        // and the frame keeps a single child.
        chrome.onShowCustomView(new View(activity), second);
        assertEquals(1, second.hidden);
        assertEquals(0, first.hidden);
        ViewGroup frame = (ViewGroup) video.getParent();
        assertEquals(1, frame.getChildCount());

        long now = SystemClock.uptimeMillis();
        // The frame consumes the touch (true), so nothing reaches the page underneath.
        assertTrue(frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        chrome.onHideCustomView();
        // The second hide finds nothing shown, so the first callback's count stays at 1.
        chrome.onHideCustomView();
        assertEquals(1, first.hidden);
        assertNull(frame.getParent());
        assertEquals(0, flags() & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With no video left, hideCustomView returns false and back goes on to its usual handling.
        assertFalse("back is no longer taken by the video", Host.root(activity).hideCustomView());
    }
}
