/*
 * Runnable that, when run, hands a held uri to a multi-file upload callback as a one-element
 * array; a null callback makes it do nothing.
 */
package lib.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Answers a multi-file upload callback with the uri once the camera photo file is ready.
 */
public final class MultiFileReadyTask implements Runnable {
    public final FileChooserWebView webView;
    public final ValueCallback<Uri[]> callback;
    public final Uri uri;

    public MultiFileReadyTask(FileChooserWebView webView, ValueCallback<Uri[]> callback, Uri uri) {
        this.webView = webView;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public void run() {
        // A null uri is sent as null, not as an array holding a null entry.
        if (callback != null) callback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
    }
}
