/*
 * Runnable for the case where the awaited camera file did not fill in time. It logs the uri as an
 * error, then answers the multi-file callback exactly as MultiFileReadyTask does. The page
 * therefore gets the same reply shape either way.
 */
package lib.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

import config.Logger;

/**
 * Answers a multi-file upload callback with the uri when the camera photo file did not fill in time (the uri may
 * name content picked instead of the photo).
 */
public final class MultiFileTimeoutTask implements Runnable {
    public final FileChooserWebView webView;
    public final ValueCallback<Uri[]> callback;
    public final Uri uri;

    public MultiFileTimeoutTask(FileChooserWebView webView, ValueCallback<Uri[]> callback, Uri uri) {
        this.webView = webView;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public void run() {
        Logger.e("WebView", "File not ready in time: " + uri);
        // answered the way a ready file is
        new MultiFileReadyTask(webView, callback, uri).run();
    }
}
