/*
 * Launches the root PluginWebViewFragment and feeds its WebViewClient page starts, errors and SSL
 * errors. It then checks the loaded URL, the user agent, userGoBackBtn visibility, the error page
 * in webStateContainer and the keyboard state sent to the page. Callbacks are called directly on
 * the client taken from the shadow WebView, so each test decides exactly which events happen and
 * in what order. Scripts sent to the page are read back from ScriptRecorder.scripts, which is
 * cleared first wherever a test checks them.
 */
package app.webview;

import android.content.Intent;
import android.net.http.*;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import com.brabezo.april30.android.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import testing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J4 home page, user agent, back button rule, error page, SSL errors; J11 keyboard hiding the back button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class PageStateTest {

    /**
     * Returns the last URL passed to loadUrl on the given activity's root WebView.
     */
    private static String loaded(MainActivity a) {
        return shadowOf(Host.root(a).getWebView()).getLastLoadedUrl();
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void homePageIsTheUrlExtraElseTheStoredHomeElseTheDefault() {
        // A url extra wins over the stored and default pages, and the user agent ends with an
        // appended suffix naming the app and its version.
        PluginWebViewFragment root = Ui.launchRoot(new Intent().putExtra("url", "https://example.org/start"));
        assertEquals("https://example.org/start", shadowOf(root.getWebView()).getLastLoadedUrl());
        assertTrue(root.getWebView().getSettings().getUserAgentString().endsWith(" com.brabezo.april30.android InAppBrowser 1.0.17"));
        // Without the extra the stored homeUrl loads, and once that is removed the built-in
        // default loads.
        assertEquals(Ui.HOME, loaded(Host.launch(new Intent())));
        Ui.prefs().edit().remove("homeUrl").commit();
        assertEquals("https://home.example/", loaded(Host.launch(new Intent())));
    }

    @Test
    public void backButtonFollowsTheDomainRulesOnEveryPageStart() {
        PluginWebViewFragment root = Ui.launchRoot(new Intent());
        WebView web = root.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        View back = root.requireView().findViewById(R.id.userGoBackBtn);
        TextView urlField = root.requireView().findViewById(R.id.urlField);
        // Each case pairs a URL with the back button visibility expected after that page starts:
        // the account host shows the button, the portal host hides it and other hosts show it.
        Object[][] cases = {{"https://account.gamma.example/login", View.VISIBLE}, {"https://portal.gamma.example/", View.GONE},
                {"https://other.example/", View.VISIBLE}};
        for (Object[] c : cases) {
            client.onPageStarted(web, (String) c[0], null);
            assertEquals((String) c[0], c[1], back.getVisibility());
            // onPageStarted also copies the URL into urlField, and onPageFinished later overwrites
            // it with the finished URL.
            assertEquals(c[0], urlField.getText().toString());
        }
        client.onPageFinished(web, "https://other.example/done");
        assertEquals("https://other.example/done", urlField.getText().toString());
    }

    @Test
    public void loadErrorShowsTheErrorPageWhoseReloadItReloadsWhenOnlineAndSslErrorsCancel() throws Exception {
        PluginWebViewFragment root = Ui.launchRoot(new Intent());
        WebView web = root.getWebView();
        ViewGroup state = root.requireView().findViewById(R.id.webStateContainer);
        // This proxy request answers false to isForMainFrame, so the error counts as a failed
        // subresource; every other method returns null.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? false : null);
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        assertEquals("a failed image keeps the page", View.GONE, state.getVisibility());
        // Two main-frame errors in a row still leave exactly one error WebView in the container,
        // loaded with the error asset.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", Ui.HOME);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "again", Ui.HOME);
        WebView error = root.getErrorWebView();
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(1, state.getChildCount());
        assertSame(error, state.getChildAt(0));
        assertEquals("file:///android_asset/error.html", shadowOf(error).getLastLoadedUrl());
        String page = new String(Host.app().getAssets().open("error.html").readAllBytes(), "UTF-8");
        // Takes the first href containing reload_it from the asset, so the test follows whatever
        // reload link the page itself holds.
        String link = page.replaceAll("(?s).*href=\"([^\"]*reload_it[^\"]*)\".*", "$1");

        WebViewClient errorClient = shadowOf(error).getWebViewClient();
        // The error page's client consumes every URL, unrelated ones included, so the error
        // WebView never navigates away.
        assertTrue(errorClient.shouldOverrideUrlLoading(error, "https://elsewhere.example/"));
        Ui.network(false);
        // Offline the reload link leaves the error page up and does not reload the main WebView.
        assertTrue(errorClient.shouldOverrideUrlLoading(error, link));
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(0, shadowOf(web).getReloadInvocations());
        Ui.network(true);
        // Online it detaches the error WebView, hides the container and reloads the main WebView
        // exactly once.
        assertTrue(errorClient.shouldOverrideUrlLoading(error, link));
        assertEquals(View.GONE, state.getVisibility());
        assertNull(error.getParent());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        boolean[] cancelled = {false};
        // The handler overrides only cancel. The SSL error must cancel the load and show the
        // invalid-certificate dialog.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, Ui.HOME));
        assertTrue(cancelled[0]);
        assertEquals(Host.app().getString(R.string.notification_error_ssl_cert_invalid_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void keyboardOverFifteenPercentHidesTheBackButtonAndTellsThePage() throws Exception {
        ScriptRecorder.scripts.clear();
        PluginWebViewFragment root = Ui.launchRoot(new Intent());
        MainActivity a = (MainActivity) root.requireActivity();
        WebView web = root.getWebView();
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/", null);
        Host.idle();
        View back = root.requireView().findViewById(R.id.userGoBackBtn);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Registers callback id 5, which gets the keyboard state as opened true or false.
        Host.exec(root, "DevicePlugin", "setKeyboardStateListener", "{}", "5");

        // The keyboard shrinks the window's visible frame (under Robolectric the display's), not the root view.
        View main = a.findViewById(R.id.main_layout);
        int height = main.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A cut of exactly 15%, for example 1000 to 850, is not over the limit, so the button
        // stays; 40%, 1000 to 600, hides it and tells the page through callback 5.
        display.setHeight(height - height * 15 / 100);
        main.requestLayout();
        Host.run(200);
        assertFalse(a.goBackHidden);
        assertEquals(View.VISIBLE, back.getVisibility());

        display.setHeight(height - height * 40 / 100);
        main.requestLayout();
        Host.run(200);
        assertTrue(a.goBackHidden);
        assertEquals(View.GONE, back.getVisibility());
        assertTrue(ScriptRecorder.scripts.contains("window.jsntif.callFromNative(5,{\"opened\":true},true,false);"));

        // No layout pass now: the 1 s timer task sees the keyboard gone.
        display.setHeight(height);
        Thread.sleep(1100);
        // After real time for the timer, it polls up to 3 s for the flag to clear, and the page
        // then gets opened false.
        assertTrue(Host.runUntil(() -> !a.goBackHidden, 3000));
        Host.idle();
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(ScriptRecorder.scripts.contains("window.jsntif.callFromNative(5,{\"opened\":false},true,false);"));
    }
}
