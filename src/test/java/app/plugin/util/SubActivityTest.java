/*
 * Covers child windows opened as a separate SubActivity instead of a fragment, and closeThisWindow
 * in an activity's root window. The main activity's controller is kept so a test can pause main
 * while the sub-activity runs and resume it afterwards; that timing decides when the child's
 * result is reported. The window id travels in the OpenNewWindow intent and comes back in the
 * finished activity's result intent. The main activity matches it there to report a closed event
 * to the page's state listener.
 */
package app.plugin.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.webkit.WebView;

import com.brabezo.april30.android.MainActivity;
import com.brabezo.april30.android.SubActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class SubActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private PluginWebViewFragment root;

    @Before
    public void setUp() {
        ScriptRecorder.scripts.clear();
        Host.countryChosen("https://example.org/app/index.html");
        // launched returns the controller rather than only the activity, so the test can pause and
        // resume main later.
        controller = Host.launched(new Intent());
        main = controller.get();
        root = Host.root(main);
        Host.run(300);
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void openChildWindowAsActivityRunsASubActivityWhoseResultReachesTheParent() {
        List<String> out = Host.exec(root, "UtilPlugin", "openChildWindow",
                "{\"url\":\"https://example.org/sub.html\",\"type\":\"Activity\",\"keepScreenOn\":true,\"addToBackStack\":false}", "1");
        // With type Activity the plugin starts an activity for result instead of adding a
        // fragment; the started intent is read back here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.brabezo.april30.android.OpenNewWindow", intent.getAction());
        int windowId = intent.getIntExtra("windowId", -1);
        assertEquals("[window.jsntif.callFromNative(1,{\"windowId\":" + windowId + "},true,true);]", out.toString());
        // addToBackStack false shows up as useTwiceBackToFinish true in the launch intent.
        assertTrue(intent.getBooleanExtra("useTwiceBackToFinish", false));

        Host.exec(root, "UtilPlugin", "setChildWindowStateListener", "{}", "2");
        // Main is paused, as it would be with the sub-activity on top of it.
        controller.pause();
        // The sub-activity is started with a copy of the intent the plugin sent.
        SubActivity sub = Host.start(SubActivity.class, new Intent(intent)).get();
        Host.run(300);
        assertNull(sub.getSplashFragment());
        // No isPortrait extra was sent, so the window is landscape, and keepScreenOn sets the
        // keep-screen-on window flag.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sub.getRequestedOrientation());
        assertTrue((sub.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PluginWebViewFragment subRoot = Host.root(sub);
        assertEquals("https://example.org/sub.html", shadowOf((WebView) subRoot.getWebView()).getLastLoadedUrl());

        Host.exec(subRoot, "UtilPlugin", "closeThisWindow", "{\"autoRefreshParentWindow\":true}", "3");
        // In a sub-activity, closeThisWindow finishes it with RESULT_OK and a result intent
        // carrying the window id and the refresh choice.
        assertTrue(sub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        Intent result = shadowOf(sub).getResultIntent();
        assertEquals(windowId, result.getIntExtra("windowId", -1));
        assertTrue(result.getBooleanExtra("autoRefreshParentWindow", false));

        int reloads = shadowOf((WebView) root.getWebView()).getReloadInvocations();
        int before = ScriptRecorder.scripts.size();
        // The result arrives while main is paused, so nothing is sent to the page yet. The closed
        // event and the single reload happen only after resume.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        Host.run(300);
        assertEquals(before, ScriptRecorder.scripts.size());
        controller.resume();
        Host.run(300);
        assertEquals("[window.jsntif.callFromNative(2,{\"event\":\"closed\",\"windowId\":" + windowId + "},true,false);]",
                ScriptRecorder.scripts.subList(before, ScriptRecorder.scripts.size()).toString());
        assertEquals(reloads + 1, shadowOf((WebView) root.getWebView()).getReloadInvocations());
    }

    @Test
    public void portraitWindowKeepsItsBarsAndAMainRootWindowFinishesWithItsLaunchIntent() {
        SubActivity sub = Host.start(SubActivity.class, new Intent("com.brabezo.april30.android.OpenNewWindow")
                .putExtra("url", "https://example.org/p.html").putExtra("isPortrait", true)).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sub.getRequestedOrientation());
        int flags = sub.getWindow().getAttributes().flags;
        // A portrait window keeps its bars: FORCE_NOT_FULLSCREEN is set and FULLSCREEN is clear.
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The main activity's root window has no parent window, so closeThisWindow finishes main
        // itself.
        Host.exec(root, "UtilPlugin", "closeThisWindow", "{}", "1");
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The result is main's own launch intent with autoRefreshParentWindow put as false.
        // Reading it with a default of true proves the extra is present.
        assertSame(main.getIntent(), shadowOf(main).getResultIntent());
        assertFalse(main.getIntent().getBooleanExtra("autoRefreshParentWindow", true));
    }

    @Test
    public void resultsThatAreNotFromAChildWindowAreNotReported() {
        Host.exec(root, "UtilPlugin", "setChildWindowStateListener", "{}", "2");
        Host.exec(root, "UtilPlugin", "openChildWindow", "{\"url\":\"https://example.org/s.html\",\"type\":\"Activity\"}", "1");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        int before = ScriptRecorder.scripts.size();
        // A result with no data and one naming window id 9999, which was never opened, must both
        // send nothing even though a listener is set.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("windowId", 9999));
        Host.run(300);
        assertEquals(before, ScriptRecorder.scripts.size());
    }
}
