package app.plugin.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brabezo.april30.android.MainActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import app.plugin.error.ErrorCodes;
import app.webview.WebViewFragment;
import com.google.gson.Gson;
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
public class ChildWindowTest {

    private MainActivity activity;
    private PluginWebViewFragment root;

    @Before
    public void setUp() {
        // Cleared before launch so that scripts left by an earlier test cannot satisfy this test's
        // assertions.
        ScriptRecorder.scripts.clear();
        Host.countryChosen("https://example.org/app/index.html");
        activity = Host.launch(new Intent());
        root = Host.root(activity);
        // Lets the first page load and fragment setup finish before any test issues commands.
        Host.run(300);
    }

    private static ShadowWebView web(WebViewFragment f) {
        // getWebView is cast to WebView to reach its shadow, which records the last loaded URL,
        // the installed clients and how many reloads were made.
        return shadowOf((WebView) f.getWebView());
    }

    private PluginWebViewFragment lastChild() {
        // Returns the newest child because new windows are appended to the list; it returns null
        // when none is open, so a failed open shows up as a null child.
        List<WebViewFragment.ChildWindowData> c = root.getChildWindows();
        return c.isEmpty() ? null : (PluginWebViewFragment) c.get(c.size() - 1).getFragment();
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void windowOpenFromThePageOpensAChildFragmentWithTheCapturedUrl() {
        // Both back-key flags are set on the root first so the test can check that the child
        // copies them.
        root.setHandleBackKeyWithHistory(true);
        root.setHandleBackKeyWithChildWebView(false);
        // Plays the page's window.open: the message carries a transport whose WebView the fragment
        // must fill in, and onCreateWindow returning true means the fragment accepted the new
        // window.
        WebView.WebViewTransport transport = root.getWebView().new WebViewTransport();
        Message msg = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        assertTrue(web(root).getWebChromeClient().onCreateWindow(root.getWebView(), false, true, msg));
        WebView dummy = transport.getWebView();
        ViewGroup container = (ViewGroup) dummy.getParent();
        // The placeholder WebView must sit invisibly in a container inside the root's own layout,
        // and that same container later hosts the child fragment.
        assertSame(container, root.requireView().findViewById(container.getId()));
        assertEquals(View.INVISIBLE, dummy.getVisibility());

        // Only the first URL the placeholder starts loading becomes the child's address; the
        // second start is ignored, as the child's load of child.html shows.
        shadowOf(dummy).getWebViewClient().onPageStarted(dummy, "https://example.org/app/child.html", null);
        shadowOf(dummy).getWebViewClient().onPageStarted(dummy, "https://example.org/other.html", null);
        Host.run(300);
        // Once the child exists, the placeholder is detached from its container and sent to
        // about:blank.
        assertNull(dummy.getParent());
        assertEquals("about:blank", shadowOf(dummy).getLastLoadedUrl());

        assertEquals(1, root.getChildWindows().size());
        PluginWebViewFragment child = lastChild();
        assertTrue(child.isAdded());
        assertSame(container, child.requireView().getParent());
        assertFalse(child.isRootFragment());
        assertSame(root, child.getParentWebViewFragment());
        assertTrue(child.isHandleBackKeyWithHistory());
        assertFalse(child.isHandleBackKeyWithChildWebView());
        assertEquals("https://example.org/app/child.html", web(child).getLastLoadedUrl());

        // A window.close in the child's page removes the fragment and its entry in the root's
        // list.
        web(child).getWebChromeClient().onCloseWindow(child.getWebView());
        Host.run(300);
        assertFalse(child.isAdded());
        assertTrue(root.getChildWindows().isEmpty());
    }

    @Test
    public void openChildWindowAddsAChildThatClosesWithAClosedEventAndParentRefresh() {
        assertEquals("https://example.org/app/index.html", root.getWebView().getUrl());
        List<String> out = Host.exec(root, "UtilPlugin", "openChildWindow", "{\"url\":\"./sub/page.html\"}", "1");
        Host.run(300);
        PluginWebViewFragment child = lastChild();
        int windowId = root.getChildWindows().get(0).getWindowId();
        // The success reply carries the window id the root assigned, which the test reads back
        // from the root's child list.
        assertEquals("[window.jsntif.callFromNative(1,{\"windowId\":" + windowId + "},true,true);]", out.toString());
        assertEquals("https://example.org/app/sub/page.html", web(child).getLastLoadedUrl());

        // Setting the listener sends no reply at once; its callback stays open for later events.
        assertEquals("[]", Host.exec(root, "UtilPlugin", "setChildWindowStateListener", "{}", "2").toString());
        int reloads = web(root).getReloadInvocations();
        // closeThisWindow runs in the child's own plugin. Callback 3's reply reaches the child,
        // while the closed event goes to callback 2 on the root and ends in false where one-shot
        // replies end in true.
        out = Host.exec(child, "UtilPlugin", "closeThisWindow", "{\"autoRefreshParentWindow\":true}", "3");
        Host.run(300);
        assertFalse(child.isAdded());
        assertTrue(root.getChildWindows().isEmpty());
        assertTrue(out.contains("window.jsntif.callFromNative(3,{},true,true);"));
        assertTrue(out.toString(), out.contains("window.jsntif.callFromNative(2,{\"event\":\"closed\",\"windowId\":" + windowId + "},true,false);"));
        // autoRefreshParentWindow true makes the root reload exactly once.
        assertEquals(reloads + 1, web(root).getReloadInvocations());
        // The closed child's plugin must no longer receive activity results.
        assertFalse(activity.getActivityResultListeners().contains(child.getUtilPlugin()));
    }

    @Test
    public void openChildWindowResolvesOnlyRelativePathsAndNeedsAUrl() {
        // An empty url is a parameter error, reported with success false.
        assertEquals("[window.jsntif.callFromNative(1," + new Gson().toJson(ErrorCodes.PARAMETER_ERROR) + ",false,true);]",
                Host.exec(root, "UtilPlugin", "openChildWindow", "{\"url\":\"\"}", "1").toString());
        // Only a path without a leading slash is resolved against the page's folder; a rooted path
        // and a full URL are kept exactly as written.
        String[][] cases = {{"page.html", "https://example.org/app/page.html"}, {"/abs.html", "/abs.html"},
                {"https://other.example/x.html", "https://other.example/x.html"}};
        for (String[] c : cases) {
            Host.exec(root, "UtilPlugin", "openChildWindow", "{\"url\":\"" + c[0] + "\"}", "2");
            Host.run(300);
            assertEquals(c[1], lastChild().getInitialUrl());
        }
        // Each case opened another child, so three remain open.
        assertEquals(3, root.getChildWindows().size());
    }

    @Test
    public void closedEventsWaitForAListenerAndTheParentReloadsOnlyWhenAsked() {
        Host.exec(root, "UtilPlugin", "openChildWindow", "{\"url\":\"c.html\"}", "1");
        Host.run(300);
        PluginWebViewFragment child = lastChild();
        int windowId = root.getChildWindows().get(0).getWindowId();
        Host.exec(root, "UtilPlugin", "setChildWindowStateListener", "{}", "2");
        // The listener is removed before the close, so the closed event has nowhere to go yet.
        assertEquals("[window.jsntif.callFromNative(3,{},true,true);]",
                Host.exec(root, "UtilPlugin", "removeChildWindowStateListener", "{}", "3").toString());
        int reloads = web(root).getReloadInvocations();
        List<String> out = Host.exec(child, "UtilPlugin", "closeThisWindow", "{}", "4");
        Host.run(300);
        assertFalse(child.isAdded());
        assertEquals("[window.jsntif.callFromNative(4,{},true,true);]", out.toString());
        // Registering a new listener delivers the held closed event at once on its own callback 5.
        assertEquals("[window.jsntif.callFromNative(5,{\"event\":\"closed\",\"windowId\":" + windowId + "},true,false);]",
                Host.exec(root, "UtilPlugin", "setChildWindowStateListener", "{}", "5").toString());
        // Without autoRefreshParentWindow the root is not reloaded.
        assertEquals(reloads, web(root).getReloadInvocations());
    }
}
