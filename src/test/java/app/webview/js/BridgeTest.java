package app.webview.js;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabezo.april30.android.MainActivity;
import com.google.gson.JsonSyntaxException;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import app.plugin.action.DevicePlugin;
import app.webview.PluginWebViewFragment;
import geometry.Rect2;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the page's jsntif calls, through the bridge MainActivity's root web view was given. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class BridgeTest {
    private ActivityController<MainActivity> controller;
    private PluginWebViewFragment root;

    @Before
    public void setUp() {
        // The list is static and outlives each test, so it is cleared to make a test see only its
        // own replies.
        ScriptRecorder.scripts.clear();
        // Returns once the splash is gone, so the root fragment and its bridge are in place.
        controller = Host.launched(new Intent().putExtra("url", "https://example.org/"));
        root = Host.root(controller.get());
    }

    /**
     * The id is inserted unquoted, so a string id must be passed with its quotes, for example
     * "\"cb-1\"".
     */
    private static String reply(String id, String json, boolean success, boolean removeAfter) {
        return "window.jsntif.callFromNative(" + id + "," + json + "," + success + "," + removeAfter + ");";
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void jsntifUrlsAreCaughtAndTheNamedPluginReplies() {
        WebView webView = root.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        // The ready URL is caught and answered on callback 1 with "{}".
        assertTrue(client.shouldOverrideUrlLoading(webView, "jsntif://ready?callbackId=1"));
        // Ordinary URLs are not overridden and load as usual.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/next"));
        JsInterfaceManager page = (JsInterfaceManager) shadow.getJavascriptInterface("jsntifAndroid");
        // %7B%7D is "{}" URL-encoded, so the plugin receives empty params.
        page.callFromJavascript("jsntif://exec?pluginId=DevicePlugin&command=getAppCode&params=%7B%7D&callbackId=cb-1");
        // Runs the main looper for at least 200 ms, so replies posted there get evaluated.
        Host.run(200);
        // The ready reply comes first. The numeric id 1 comes back bare, and "cb-1" comes back
        // quoted.
        assertEquals(Arrays.asList(reply("1", "{}", true, true), reply("\"cb-1\"", "{\"version\":17}", true, true)),
                ScriptRecorder.scripts);
    }

    /** Unknown plugins get no reply; params are parsed first, so malformed JSON throws even for a known plugin. */
    @Test
    public void unknownPluginsAreSilentAndMalformedParamsThrow() {
        // Host.exec returns only the scripts evaluated during the call, so an empty list means no
        // reply at all.
        assertTrue(Host.exec(root, "NoSuchPlugin", "getAppCode", "{}", "2").isEmpty());
        assertThrows(JsonSyntaxException.class, () -> Host.exec(root, "DevicePlugin", "getAppCode", "{oops", "3"));
        Host.run(200);
        assertTrue(ScriptRecorder.scripts.isEmpty());
    }

    /** Pause/resume reach the plugins (Pause/ResumePluginsTask), destroy resets them (ResetPluginsTask), then calls are dropped. */
    @Test
    public void fragmentLifecycleReachesThePlugins() {
        DevicePlugin device = root.getDevicePlugin();
        // Registering the listener under id 7 gives no immediate reply.
        assertTrue(Host.exec(root, "DevicePlugin", "setLifeCycleListener", "{}", "7").isEmpty());
        controller.pause();
        Host.run(100);
        controller.resume();
        Host.run(100);
        List<String> removed = Host.exec(root, "DevicePlugin", "removeLifeCycleListener", "{}", "8");
        controller.pause();
        Host.run(100);
        // Lifecycle events reply on id 7 with removeAfter false, so the page keeps that callback.
        // Removal replies once on id 8 with removeAfter true, and the last pause sends nothing.
        assertEquals(Arrays.asList(reply("7", "{\"state\":\"pause\"}", true, false),
                reply("7", "{\"state\":\"resume\"}", true, false), reply("8", "{}", true, true)), ScriptRecorder.scripts);
        // The removal itself produces exactly one reply.
        assertEquals(1, removed.size());

        controller.resume();
        Host.exec(root, "DevicePlugin", "setLifeCycleListener", "{}", "9");
        // Destroying the activity resets the plugins, so the listener registered as 9 is cleared.
        controller.pause().stop().destroy();
        Host.run(100);
        assertNull(device.getLifeCycleListenerId());
        // After destroy the call is dropped, so no back key handler is stored.
        Host.exec(root, "DevicePlugin", "setBackKeyHandler", "{}", "10");
        assertNull(device.getBackKeyHandlerId());
    }

    /** Scrolling moves the followers; a page start clears the plugins and detaches the followers. */
    @Test
    public void scrollMovesFollowersAndPageStartClearsThem() {
        WebView webView = root.getWebView();
        View follower = new View(webView.getContext());
        // The follower is placed at 100,200. Scrolling to 30,50 moves it to 100−30 = 70 and 200−50
        // = 150.
        root.webBridge.addFollower(follower, root.getDevicePlugin().getParentView(), new Rect2(100, 200, 40, 40), false);
        webView.scrollTo(30, 50);
        assertEquals(70f, follower.getX(), 0f);
        assertEquals(150f, follower.getY(), 0f);

        // Registers a handler only so the page start can be seen clearing it.
        Host.exec(root, "DevicePlugin", "setBackKeyHandler", "{}", "5");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/2", null);
        // Runs the clearing work that the page start posted.
        Host.idle();
        assertNull(follower.getParent());
        assertTrue(root.webBridge.followers.isEmpty());
        assertNull(root.getDevicePlugin().getBackKeyHandlerId());
    }
}
