/*
 * WebView client that intercepts every navigation. Both shouldOverrideUrlLoading overloads pass
 * the URL to handleReloadRequest and return true, so the WebView never loads the URL itself. Only
 * a URL containing "reload_it" has any effect, and only while the network is available. The error
 * WebView is then detached, the state container hidden and the fragment's main WebView reloaded.
 */
package app.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.navigator.ResourceIds;
import app.util.AppUtil;
import app.util.ViewUtil;

public final class UrlOverrideClient extends WebViewClient {
    public final PluginWebViewFragment fragment;

    public UrlOverrideClient(PluginWebViewFragment fragment) {
        this.fragment = fragment;
    }

    public final boolean handleReloadRequest(String url) {
        // A null or non-matching URL returns at once with no change, so an ordinary link is simply
        // dropped.
        if(url == null || !url.contains("reload_it")) return true;
        Context context = fragment.getContext();
        // A fragment without a context throws here instead of reloading.
        if(context == null) throw new NullPointerException();
        // With no network a reload URL changes nothing, and the error page stays visible.
        if(AppUtil.INSTANCE.isNetworkAvailable(context)) {
            WebView errorWebView = fragment.getErrorWebView();
            if(errorWebView != null)
                ViewUtil.INSTANCE.removeFromParent(errorWebView);

            // requireView throws if the fragment has no view; the container id must resolve to a
            // FrameLayout.
            FrameLayout webStateContainer = (FrameLayout)fragment.requireView().findViewById(ResourceIds.webStateContainer);
            webStateContainer.setVisibility(View.GONE);

            WebView webView = fragment.getWebView();
            if (webView != null) {
                webView.reload();
            } else throw new NullPointerException();
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request becomes a null URL, which handleReloadRequest ignores.
        handleReloadRequest((request == null) ? null : request.getUrl().toString());
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        handleReloadRequest(url);
        return true;
    }

}
