/*
 * Chrome client that overrides nothing, keeping all default WebChromeClient behaviour.
 */
package app.webview;

import android.webkit.WebChromeClient;

public final class BlankChromeClient extends WebChromeClient {

}
