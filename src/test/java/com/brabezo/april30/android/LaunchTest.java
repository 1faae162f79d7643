/*
 * Starts MainActivity without marking a country and follows the splash until it is removed. It
 * then checks that the root web view fragment is visible and that its bridge is registered as
 * "jsntifAndroid", together with an "AndroidApp" interface.
 */
package com.brabezo.april30.android;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.webview.SplashFragment;
import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class LaunchTest {

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void splashGivesWayToTheRootWebViewWithItsBridge() {
        // Uses Host.start instead of launch, so the splash can be seen before it goes.
        MainActivity activity = Host.start(MainActivity.class, new Intent().putExtra("url", "https://example.org/")).get();
        SplashFragment splash = activity.getSplashFragment();
        assertNotNull(splash);
        assertTrue(splash.isAdded());

        // Allows up to 10 s of main looper time for the splash to be removed.
        assertTrue("splash removed", Host.runUntil(() -> activity.getSplashFragment() == null, 10_000));
        // Lets the removal transaction finish before isAdded is checked.
        Host.idle();
        assertFalse(splash.isAdded());

        PluginWebViewFragment root = Host.root(activity);
        assertNotNull(root);
        assertTrue(root.isVisible());
        ShadowWebView webView = shadowOf(root.getWebView());
        // The registered interface must be the fragment's own webBridge instance, not a copy.
        assertSame(root.webBridge, webView.getJavascriptInterface("jsntifAndroid"));
        assertNotNull(webView.getJavascriptInterface("AndroidApp"));
    }
}
