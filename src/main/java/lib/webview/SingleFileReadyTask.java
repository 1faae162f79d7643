/*
 * Runnable that, when run, passes the held uri straight to a single-file upload callback. Unlike
 * the multi-file task it builds no array, so a null uri arrives as null; a null callback is
 * skipped.
 */
package lib.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Answers a single-file upload callback with the uri once the camera photo file is ready.
 */
public final class SingleFileReadyTask implements Runnable {
    public final FileChooserWebView webView;
    public final ValueCallback<Uri> callback;
    public final Uri uri;

    public SingleFileReadyTask(FileChooserWebView webView, ValueCallback<Uri> callback, Uri uri) {
        this.webView = webView;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public void run() {
        if (callback != null) callback.onReceiveValue(uri);
    }
}
