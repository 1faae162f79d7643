/*
 * A WebView subclass that routes page events to its owning fragment and turns HTML file inputs
 * into a system chooser. init installs plain clients through the overridden setters, so
 * ListenerClient and FileChooserClient always sit between the WebView and whatever client the app
 * supplies. A file input reaches FileChooserClient, which derives camera, video and audio flags
 * from the accept types with accepts and calls openFileInput. That method keeps the pending
 * callback in one of two fields and launches the chooser with webViewCallbackId as the request
 * code. activityRef or fragment and webViewCallbackId must be set before any file input is used.
 */
package lib.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import config.Logger;

/**
 * WebView whose page events go to a {@link Listener} (the fragment, when it implements it) and whose
 * file inputs open a chooser: camera capture into a new photo file, or picking content. The chooser
 * is started for result with {@link #webViewCallbackId}; the owner answers the callbacks from its
 * activity result.
 */
public class FileChooserWebView extends WebView {

    public interface Listener {
        void pageStarted(String url, Bitmap favicon);

        void pageFinished(String url);

        void pageError(int errorCode, String description, String failingUrl);

        void download(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void externalPageRequest(String url);
    }

    /**
     * With a 1000 ms timeout, waitForFile checks the file about ten times before giving up.
     */
    private static final long FILE_POLL_INTERVAL_MS = 100;

    /**
     * Held weakly so the view does not keep the activity alive; a cleared reference falls back to
     * fragment.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Serves both as the event listener, only when it implements Listener, and as the fallback
     * launcher for the chooser.
     */
    public Fragment fragment;
    /**
     * Passed unchanged as the request code; it is 0 unless set before a file input is opened.
     */
    public int webViewCallbackId;
    /**
     * Set only when a camera file was created, and reset to null on every openFileInput.
     */
    public Uri photoUri;
    public String cameraPhotoPath;
    /**
     * At most one callback is pending per field. First serves the single-Uri openFileChooser path,
     * and Second serves onShowFileChooser.
     */
    public ValueCallback<Uri> fileUploadCallbackFirst;
    public ValueCallback<Uri[]> fileUploadCallbackSecond;

    public FileChooserWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs from the constructor, so a subclass override of init runs before that subclass's
        // own field initializers.
        init(context);
    }

    protected void init(Context context) {
        // Going through the overridden setters means the wrappers are installed even if the app
        // never sets its own clients.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Listener listener = getListener();
                if (listener != null) {
                    // guessFileName builds a name from the URL, the Content-Disposition header and
                    // the MIME type.
                    listener.download(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    private Listener getListener() {
        // Null when there is no fragment or it does not implement Listener; every caller checks
        // for null.
        return fragment instanceof Listener ? (Listener) fragment : null;
    }

    // The given clients are wrapped, so the listener and the file chooser keep working under them.
    @Override
    public void setWebViewClient(WebViewClient client) {
        // WebView holds one client, so a later call replaces the previous wrapper instead of
        // stacking wrappers.
        super.setWebViewClient(new ListenerClient(client));
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new FileChooserClient(client));
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        // Unlike setAcceptCookie, which applies to the whole CookieManager, this setting applies
        // to this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    /**
     * Opens the file chooser for the given callback (first: single Uri, second: Uri array). A
     * pending callback is answered with null first. The accept flags add capture apps beside the
     * content pickers: a camera photo (into a new file, kept as cameraPhotoPath / photoUri), a video
     * or a sound recording.
     */
    protected void openFileInput(ValueCallback<Uri> uploadMessage, ValueCallback<Uri[]> uploadMessageLP, boolean acceptCamera, boolean acceptVideo, boolean acceptAudio) {
        // The previous request is answered as cancelled before being overwritten, so the page's
        // earlier input is not left waiting forever.
        if (fileUploadCallbackFirst != null) fileUploadCallbackFirst.onReceiveValue(null);
        fileUploadCallbackFirst = uploadMessage;
        if (fileUploadCallbackSecond != null) fileUploadCallbackSecond.onReceiveValue(null);
        fileUploadCallbackSecond = uploadMessageLP;
        // Cleared so a photo from an earlier chooser is never taken as the result of this one.
        photoUri = null;
        cameraPhotoPath = null;

        ArrayList<Intent> captureIntents = new ArrayList<>();
        if (acceptCamera) {
            try {
                // mkdirs' result is ignored; if the directory cannot be made, createTempFile
                // throws, and the chooser still opens without a camera entry.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                // Locale.US keeps the timestamp digits ASCII on any device; createTempFile adds a
                // unique suffix and the .jpg ending.
                String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
                File photoFile = File.createTempFile(name, ".jpg", dir);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraPhotoPath = photoFile.getAbsolutePath();
                photoUri = Uri.fromFile(photoFile);
                // With EXTRA_OUTPUT, the camera writes the full image into photoFile instead of
                // returning a thumbnail.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                captureIntents.add(cameraIntent);
            } catch (IOException e) {
                // On failure photoUri and cameraPhotoPath stay null, so the result handler can
                // tell that no photo file exists.
                Logger.e("WebView", "Unable to create the photo file: " + e);
            }
        }
        if (acceptVideo) captureIntents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        if (acceptAudio) captureIntents.add(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION));

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker always offers every type; the accept types only decide which capture apps are
        // added.
        contentIntent.setType("*/*");

        Intent chooser = Intent.createChooser(contentIntent, null);
        // The capture intents appear as extra entries beside the content pickers; with no flags
        // set, the array is empty.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Intent[0]));

        // Started from the activity, whose onActivityResult passes webViewCallbackId on unchanged.
        Activity activity = activityRef != null ? activityRef.get() : null;
        // If neither the activity nor the fragment is available, nothing is launched and the
        // callback stays pending until the next openFileInput answers it with null.
        if (activity != null) {
            activity.startActivityForResult(chooser, webViewCallbackId);
        } else if (fragment != null) {
            fragment.startActivityForResult(chooser, webViewCallbackId);
        }
    }

    /**
     * Runs ready on the handler once the file exists with content, or timeout once timeoutMs have
     * passed since startMs; until then the file is checked again every FILE_POLL_INTERVAL_MS.
     */
    public void waitForFile(final Handler handler, final File file, final Runnable ready, final Runnable timeout, final long startMs, final long timeoutMs) {
        // Requiring a non-empty file matters because createTempFile leaves an empty file behind
        // before the camera has written anything.
        if (file.exists() && file.length() > 0) {
            handler.post(ready);
        } else if (new Date().getTime() - startMs >= timeoutMs) {
            handler.post(timeout);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForFile(handler, file, ready, timeout, startMs, timeoutMs);
                }
            }, FILE_POLL_INTERVAL_MS);
        }
    }

    // True when the page accepts anything (no or a wildcard type) or a type of the given kind.
    private static boolean accepts(String[] acceptTypes, String prefix) {
        // No accept types means every kind is accepted, so all three capture intents are offered.
        if (acceptTypes == null || acceptTypes.length == 0) return true;
        for (String type : acceptTypes) {
            // For example, the types image/png and .pdf give true for image/ but false for video/
            // and audio/. An empty entry or one starting with * makes every kind true.
            if (type == null || type.isEmpty() || type.startsWith("*") || type.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Tells the listener about page events, then passes each call on to the app's client. */
    private class ListenerClient extends WebViewClient {
        /**
         * Never null; a missing app client is replaced by a plain WebViewClient.
         */
        private final WebViewClient client;

        ListenerClient(WebViewClient client) {
            this.client = client != null ? client : new WebViewClient();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Listener listener = getListener();
            // The listener always hears about the event before the app's client.
            if (listener != null) listener.pageStarted(url, favicon);
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Listener listener = getListener();
            if (listener != null) listener.pageFinished(url);
            client.onPageFinished(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Listener listener = getListener();
            if (listener != null) listener.pageError(errorCode, description, failingUrl);
            client.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Listener listener = getListener();
            // Only main-frame failures reach the listener, while failed subresources go to the
            // client alone. The older overload above reports every error.
            if (listener != null && request.isForMainFrame()) {
                listener.pageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
            client.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors bypass the listener; a plain WebViewClient cancels the load.
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return client.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Request interception is left entirely to the app's client.
            return client.shouldInterceptRequest(view, request);
        }
    }

    /** Sends file inputs to openFileInput and passes every other call on to the app's client. */
    private class FileChooserClient extends WebChromeClient {
        private final WebChromeClient client;

        FileChooserClient(WebChromeClient client) {
            this.client = client != null ? client : new WebChromeClient();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A null params object counts as accepting everything.
            String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
            openFileInput(null, filePathCallback, accepts(acceptTypes, "image/"), accepts(acceptTypes, "video/"), accepts(acceptTypes, "audio/"));
            // Returning true tells the WebView that filePathCallback is kept and will be answered
            // later.
            return true;
        }

        // Called by WebViews before Android 5.0 (not part of the public SDK).
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            String[] acceptTypes = acceptType != null ? acceptType.split(",") : null;
            openFileInput(uploadMsg, null, accepts(acceptTypes, "image/"), accepts(acceptTypes, "video/"), accepts(acceptTypes, "audio/"));
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Window, custom-view and JavaScript dialog calls pass through unchanged, along with
            // their return values.
            return client.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            client.onCloseWindow(window);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            client.onShowCustomView(view, callback);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            client.onShowCustomView(view, requestedOrientation, callback);
        }

        @Override
        public void onHideCustomView() {
            client.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return client.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return client.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return client.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
