/*
 * WebView client that captures the first URL a throwaway WebView starts loading. On that first
 * page start it sets the shared flag, blanks and stops the view, detaches it from its parent and
 * passes the URL to the callback. The flag is a shared Ref, so once it is set every later start is
 * only logged.
 */
package app.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import config.Logger;
import app.util.ViewUtil;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function1;

public final class DummyPageClient extends WebViewClient {
    public final WebViewFragment fragment;
    public final Ref.BooleanRef loadedFlag;
    public final Function1 pageCallback;

    public DummyPageClient(WebViewFragment fragment, Ref.BooleanRef loadedFlag, Function1 callback) {
        this.fragment = fragment;
        this.loadedFlag = loadedFlag;
        this.pageCallback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Once the flag is set, any later start, including one for the blank page, only logs and
        // returns.
        if(loadedFlag.element) {
            Logger.debugTagged(fragment.getLogTag(), "Ignore Dead Webview ! : " + url);
            return;
        }

        // Set before loading about:blank, so a page start caused by that load takes the early
        // return above.
        loadedFlag.element = true;
        if(view != null) {
            view.loadUrl("about:blank");
            view.stopLoading();
            ViewUtil.INSTANCE.removeFromParent(view);
        }

        // The callback runs only for a non-null URL, but the flag is already set either way.
        if(url != null) {
            Logger.debugTagged(fragment.getLogTag(), "Captured Dummy Start Page! : " + url);
            pageCallback.invoke(url);
        }
    }
}
