/*
 * Connects a WebView page with native plugins and with native views laid over the page. Page
 * javascript calls callFromJavascript with a URI: host ready schedules a plugin clear and
 * acknowledges, and host exec records the command under its callbackId and passes the parsed JSON
 * params to the plugin with that id. Replies go through callJavascript, which posts an
 * EvalScriptTask that runs window.jsntif.callFromNative and trims callbackCommands. Followers are
 * native views updated whenever the display size changes, and parseConvertedRect scales page
 * rectangles into WebView pixels. The fragment field must be set before javascript calls arrive,
 * or getFragment throws.
 */
package app.webview.js;

import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.PluginWebViewFragment;
import app.util.AppUtils;
import app.permission.ViewPositioner;
import geometry.Rect2;
import geometry.Size;
import com.google.gson.Gson;
import kotlin.jvm.internal.Intrinsics;
import text.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsInterfaceManager {
    public final WebView webView;
    /**
     * Registered plugins, searched in insertion order; addPlugin and findPlugin hold this
     * manager's lock while touching the list.
     */
    public final ArrayList<JsPlugin> plugins = new ArrayList<>();
    public boolean resumed;
    /**
     * Last size given to updateDisplaySize, (0,0) until the first call; it is changed in place and
     * its values go to each newly added follower.
     */
    public Point displaySize = new Point(0, 0);
    /**
     * Native views positioned over the page; each one is updated on every display size change
     * until removeFollower drops it.
     */
    public ArrayList<ViewPositioner> followers = new ArrayList<>();
    /**
     * Created lazily by getCallbackHandler on the looper of the first thread that asks for it.
     */
    public Handler handler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PluginWebViewFragment fragment;

    /**
     * Maps a callbackId to the command name from its exec call; EvalScriptTask reads the entry for
     * debug logging and removes it when removeAfter is true.
     */
    public final HashMap<String, String> callbackCommands = new HashMap<>();

    public JsInterfaceManager(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        this.webView = webView;
    }

    /**
     * Serialises params with Gson and builds a single script statement calling the page's
     * callFromNative with the callback id, params, success flag and removeAfter flag.
     */
    public final void callJavascript(final String callbackId, Map<String, ? extends Object> params, boolean success, final boolean removeAfter, final boolean debug) {
        Intrinsics.checkNotNullParameter(callbackId, "callbackId");
        Intrinsics.checkNotNullParameter(params, "params");
        Gson gson = new Gson();
        String paramsStr = gson.toJson(params);
        Intrinsics.checkNotNullExpressionValue(paramsStr, "gson.toJson(params)");
        String callbackArg = toCallbackLiteral(gson, callbackId);
        // Example: callbackId "7", params {ok=1}, success true and removeAfter true give
        // window.jsntif.callFromNative(7,{"ok":1},true,true);
        String script = "window.jsntif.callFromNative(" + callbackArg + "," + paramsStr + "," + success + "," + removeAfter + ");";
        // WebView methods must run on its UI thread, so posting lets plugins reply from any
        // thread; the map entry is removed only when the task runs, not here.
        webView.post(new EvalScriptTask(this, debug, callbackId, script, removeAfter));
    }

    /** removeAfter defaults to true and debug to false. */
    public final void callJavascript(String callbackId, Map<String, ? extends Object> params, boolean success) {
        callJavascript(callbackId, params, success, true, false);
    }

    public final void callJavascript(String callbackId, Map<String, ? extends Object> params, boolean success, boolean removeAfter) {
        callJavascript(callbackId, params, success, removeAfter, false);
    }

    /**
     * Numeric ids such as 42 or -3.5 go into the script as bare numbers; any other id, such as
     * abc, becomes a quoted, escaped JSON string literal.
     */
    private static String toCallbackLiteral(Gson gson, String callbackId) {
        if (callbackId.matches("-?\\d+(\\.\\d+)?")) {
            return callbackId;
        }
        return gson.toJson(callbackId);
    }

    public final synchronized void addPlugin(JsPlugin plugin) {
        Intrinsics.checkNotNullParameter(plugin, "plugin");
        this.plugins.add(plugin);
    }

    /**
     * Returns the first plugin whose getPluginId equals pluginId, or null when none matches.
     */
    public final synchronized JsPlugin findPlugin(String pluginId) {
        Intrinsics.checkNotNullParameter(pluginId, "pluginId");
        Iterator iterator = plugins.iterator();

        while(iterator.hasNext()) {
            JsPlugin plugin = (JsPlugin) iterator.next();
            if (Intrinsics.areEqual(plugin.getPluginId(), pluginId)) {
                return plugin;
            }
        }

        return null;
    }

    /**
     * Adds view to parentView with the frame's third and fourth values as layout width and height,
     * then places it absolutely at the frame's left and top and registers it as a follower.
     */
    public final ViewPositioner addFollower(View view, ViewGroup parentView, Rect2 frame, boolean addToBottom) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parentView, "parentView");
        Intrinsics.checkNotNullParameter(frame, "frame");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.right, frame.bottom);
        // Top-left gravity with zero margins makes the parent's origin the reference point for the
        // setX and setY calls below.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = 0;
        params.topMargin = 0;
        view.setLayoutParams(params);
        // Index 0 puts the view first among the children, so it is drawn beneath the views already
        // there.
        if (addToBottom) {
            parentView.addView(view, 0);
        } else {
            parentView.addView(view);
        }

        view.setX((float)frame.left);
        view.setY((float)frame.top);
        // The positioner is built from the coordinates just applied, so it starts from the frame's
        // left and top.
        ViewPositioner follower = new ViewPositioner(view, view.getX(), view.getY());
        addFollower(follower);
        return follower;
    }

    /**
     * A follower already in the list (by equals) is neither added again nor repositioned; a new
     * one is updated at once with the stored display size, which is (0,0) before any
     * updateDisplaySize.
     */
    private final void addFollower(ViewPositioner follower) {
        Intrinsics.checkNotNullParameter(follower, "follower");
        if (!this.followers.contains(follower)) {
            this.followers.add(follower);
            Point size = this.displaySize;
            follower.updatePosition(size.x, size.y);
        }

    }

    /**
     * Entry point from page javascript; it arrives on the WebView's javascript bridge thread, not
     * the UI thread.
     */
    @JavascriptInterface
    public void callFromJavascript( final String callStr) {
        Intrinsics.checkNotNullParameter(callStr, "callStr");
        // The handler is not used here, but the first call fixes the looper the handler is created
        // on.
        getCallbackHandler();
        // Calls that arrive while the fragment is detached or has no view fall through to the log
        // below and are dropped.
        if (!getFragment().isDetached()) {
            if (getFragment().getView() != null) {
                // The host names the action and the query carries callbackId, pluginId, command
                // and params.
                Uri callUri = Uri.parse(callStr);
                String callbackId = callUri.getQueryParameter("callbackId");
                Intrinsics.checkNotNullExpressionValue(callUri, "callUri");
                String command;

                if (Intrinsics.areEqual(callUri.getHost(), "ready")) {
                    // ready only schedules a clear with destroy on the main thread, so the
                    // acknowledgement below may reach the page before plugins are cleared.
                    clearPlugins(true);
                    if (callbackId != null) {
                        callJavascript(callbackId, new HashMap<>(), true);
                    }
                } else if (Intrinsics.areEqual(callUri.getHost(), "exec")) {
                    String pluginId = callUri.getQueryParameter("pluginId");
                    command = callUri.getQueryParameter("command");
                    String paramsStr = callUri.getQueryParameter("params");
                    // A command without a callbackId throws here, before any plugin is looked up.
                    if (command != null) {
                        if (callbackId == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        callbackCommands.put(callbackId, command);
                    }

                    // params must be a JSON object; the check on the next line throws if parsing
                    // yields null.
                    Object parsed = (new Gson()).fromJson(paramsStr, (new MapTypeToken()).getType());
                    Intrinsics.checkNotNullExpressionValue(parsed, "gson.fromJson(paramsStr,…<String, Any>>() {}.type)");
                    Map<String, Object> params = (Map<String, Object>)parsed;
                    // An unknown or absent pluginId ends the call without any reply to the page,
                    // and the stored command stays in callbackCommands.
                    if (pluginId != null) {
                        JsPlugin plugin = findPlugin(pluginId);
                        if (plugin != null) {
                            if (callbackId == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }

                            if (command == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }

                            plugin.execute(callbackId, command, params);
                        }
                    }
                }

                // Hosts other than ready and exec also end here, silently.
                return;
            }
        }

        Log.d("JSInterfaceManager", "Ignore call from javascript: " + callStr);
    }

    /**
     * Only width and height are used; webView is checked for null but not read.
     */
    public final void updateDisplaySize( WebView webView, int width, int height) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Point size = this.displaySize;
        size.x = width;
        size.y = height;
        Iterator iterator = this.followers.iterator();

        while(iterator.hasNext()) {
            ViewPositioner follower = (ViewPositioner)iterator.next();
            follower.updatePosition(width, height);
        }

    }

    /**
     * Scales each of the four rect values by the ratio of the WebView's current pixel size to the
     * page's window size. Example: page 400x800 and WebView 1080x2160 give ratios 2.7 and 2.7, so
     * left 10 becomes round(27.0) = 27.
     */
    public final Rect2 convertRect(Size htmlWindowSize, Rect2 rect) {
        Intrinsics.checkNotNullParameter(htmlWindowSize, "htmlWindowSize");
        Intrinsics.checkNotNullParameter(rect, "rect");
        // The live WebView size is used here, not the displaySize field.
        Point displaySize = new Point(this.webView.getWidth(), this.webView.getHeight());
        double ratioWidth = (double)displaySize.x / (double)htmlWindowSize.width;
        double ratioHeight = (double)displaySize.y / (double)htmlWindowSize.height;
        String tag = "JSInterfaceManager";
        String prefix = "WebView Size : ";
        String message = StringHelper.newBuilder(prefix).append(htmlWindowSize.width).append("x").append(htmlWindowSize.height).append(", Display Size : ").append(displaySize.x).append("x").append(displaySize.y).append(", Ratios : ").append(ratioWidth).append("x").append(ratioHeight).toString();
        Log.d(tag, message);
        Rect2 convertedRect = new Rect2((int)Math.round((double)rect.left * ratioWidth), (int)Math.round((double)rect.top * ratioHeight), (int)Math.round((double)rect.right * ratioWidth), (int)Math.round((double)rect.bottom * ratioHeight));
        return convertedRect;
    }

    /**
     * Throws when fragment was never assigned.
     */
    public final PluginWebViewFragment getFragment() {
        PluginWebViewFragment current = this.fragment;
        if (current != null) {
            return current;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fragment");
            throw null;
        }
    }

    /**
     * Removing a follower that is not in the list does nothing.
     */
    public final void removeFollower(ViewPositioner follower) {
        Intrinsics.checkNotNullParameter(follower, "follower");
        if (this.followers.contains(follower)) {
            this.followers.remove(follower);
        }

    }

    /**
     * Under this manager's lock, creates the handler once on the calling thread's looper and
     * returns the same handler on every later call.
     */
    public final Handler getCallbackHandler() {
        synchronized (this) {
            Handler current = this.handler;
            if (current == null) {
                this.handler = new Handler(Looper.myLooper());
            }

            Handler result = this.handler;
            if (result != null) {
                return result;
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    public final synchronized void setResumed( boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * The clear itself runs later on the main thread, so the plugin list is unchanged when this
     * returns.
     */
    public final void clearPlugins( boolean destroy) {
        synchronized(this) {
            mainHandler.post(new ClearPluginsTask(this, destroy));
        }
    }

    /**
     * Pairs a page rectangle with the same rectangle scaled into WebView pixels.
     */
    public static final class ConvertedFrame {
        public final Rect2 rect;
        public final Rect2 convertedRect;

        public ConvertedFrame( Rect2 rect, Rect2 convertedRect, Size htmlWindowSize) {
            Intrinsics.checkNotNullParameter(rect, "rect");
            Intrinsics.checkNotNullParameter(convertedRect, "convertedRect");
            Intrinsics.checkNotNullParameter(htmlWindowSize, "htmlWindowSize");
            this.rect = rect;
            this.convertedRect = convertedRect;

        }
    }

    /**
     * Mask 14 sets bits 2, 4 and 8, so the keys default to rect and windowSize and positionOnly to
     * false.
     */
    public final JsInterfaceManager.ConvertedFrame parseConvertedRect(Map params) {
        return parseConvertedRect$default(this, params, null, null, false, 14);
    }

    public final JsInterfaceManager.ConvertedFrame parseConvertedRect(Map params, String rectKey, String windowSizeKey, boolean positionOnly) {
        return parseConvertedRect$default(this, params, rectKey, windowSizeKey, positionOnly, 0);
    }

    /**
     * Bit 2 of mask selects the default rectKey, bit 4 the default windowSizeKey and bit 8
     * positionOnly false; a null key also falls back to its default.
     */
    public static final JsInterfaceManager.ConvertedFrame parseConvertedRect$default(JsInterfaceManager manager, final Map params, String rectKey, String windowSizeKey, boolean positionOnly, int mask) {
        if ((mask & 2) != 0 || rectKey == null) {
            rectKey = "rect";
        }

        if ((mask & 4) != 0 || windowSizeKey == null) {
            windowSizeKey = "windowSize";
        }

        if ((mask & 8) != 0) {
            positionOnly = false;
        }

        if (manager == null) {
            throw null;
        } else {
            Intrinsics.checkNotNullParameter(params, "params");
            Intrinsics.checkNotNullParameter(rectKey, "rectKey");
            Intrinsics.checkNotNullParameter(windowSizeKey, "windowSizeKey");
            Rect2 rect = null;
            Size htmlWindowSize = null;
            Rect2 convertedRect = null;

            // A missing field throws through throwNpe and a non-map value throws a
            // ClassCastException; both are caught and printed, leaving later results null.
            try {
                Object value = params.get(rectKey);
                if (value != null) {
                    Map jsRect = (Map)value;
                    Object field;
                    int x;
                    // With positionOnly only x and y are read and width and height are set to 0.
                    // Otherwise all four fields are required and go into the rect as x, y, width
                    // and height.
                    if (positionOnly) {
                        field = jsRect.get("x");
                        if (field == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        x = AppUtils.toInt(field, 0, 1);
                        field = jsRect.get("y");
                        if (field == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        int y = AppUtils.toInt(field, 0, 1);
                        rect = new Rect2(x, y, 0, 0);
                    } else {
                        field = jsRect.get("x");
                        if (field == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        x = AppUtils.toInt(field, 0, 1);
                        field = jsRect.get("y");
                        if (field == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        int y = AppUtils.toInt(field, 0, 1);
                        Object widthValue = jsRect.get("width");
                        if (widthValue == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        int width = AppUtils.toInt(widthValue, 0, 1);
                        Object heightValue = jsRect.get("height");
                        if (heightValue == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        int height = AppUtils.toInt(heightValue, 0, 1);
                        rect = new Rect2(x, y, width, height);
                    }
                }

                // Both width and height are required, or the catch below leaves htmlWindowSize
                // null.
                value = params.get(windowSizeKey);
                if (value != null) {
                    Map jsSize = (Map)value;
                    Object sizeValue = jsSize.get("width");
                    if (sizeValue == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    int width = AppUtils.toInt(sizeValue, 0, 1);
                    sizeValue = jsSize.get("height");
                    if (sizeValue == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    int height = AppUtils.toInt(sizeValue, 0, 1);
                    htmlWindowSize = new Size(width, height);
                }

                // Conversion needs both the rect and the page window size; a missing key simply
                // skips it.
                if (rect != null) {
                    if (htmlWindowSize != null) {
                        convertedRect = manager.convertRect(htmlWindowSize, rect);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns null when either key is missing or any field fails to parse, so callers must
            // check for null.
            return rect != null && convertedRect != null && htmlWindowSize != null
                    ? new JsInterfaceManager.ConvertedFrame(rect, convertedRect, htmlWindowSize)
                    : null;
        }
    }
}
