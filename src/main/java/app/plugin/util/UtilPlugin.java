/*
 * JavaScript bridge plugin whose execute method dispatches command strings to child-window, URL,
 * toast, cookie and preference actions, posting UI work as task runnables that later answer the
 * callback id. It also tracks child windows closing. onActivityResult2 matches a returned windowId
 * against the fragment's child windows and queues it, and flushClosedWindows delivers queued ids
 * as "closed" events to the listener set by setChildWindowStateListener. Queued ids and the
 * auto-refresh flag are guarded by the plugin's monitor, because activity results, resume and
 * posted web-view work all touch them.
 */
package app.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brabezo.april30.android.MainActivity;

import app.webview.WebViewFragment;
import app.webview.js.JsInterfaceManager;
import app.webview.js.JsPlugin;
import app.plugin.error.ErrorCodes;
import app.util.AppUtils;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Map;

public final class UtilPlugin extends JsPlugin implements MainActivity.ActivityResultListener {

    public final String pluginName = "UtilPlugin";

    /**
     * Callback id of the current child-window state listener; null means there is no listener, and
     * closed-window ids stay queued until one is set.
     */
    public String stateListenerId;

    /**
     * Ids of closed child windows not yet delivered; the list is cleared only in
     * flushClosedWindows, and only when a listener exists.
     */
    public ArrayList<Integer> pendingWindowIds = new ArrayList<Integer>();

    /**
     * Taken from the returning window's autoRefreshParentWindow extra; a pending true makes the
     * next flush reload the web view once and reset the flag.
     */
    public boolean autoRefreshParent;

    public UtilPlugin(Context context, JsInterfaceManager manager) {
        super(context, manager);
        // The plugin adds itself to the activity-result listeners here only when built with a
        // MainActivity context.
        if (context instanceof MainActivity) {
            ((MainActivity) context).getActivityResultListeners().add(this);
        }
    }

    @Override
    public void onActivityResult2(int reqCode, int resCode, Intent data) {
        // Only results that carry a windowId extra are handled; any other activity result is
        // ignored.
        if (data == null || !data.hasExtra("windowId")) {
            return;
        }

        // Queue a "closed" event when the returning window is one of this fragment's child windows
        synchronized (this) {
            final int windowId = data.getIntExtra("windowId", -1);
            // The refresh flag is recorded even when the id below matches no child window.
            setAutoRefreshParent(data.getBooleanExtra("autoRefreshParentWindow", false));

            WebViewFragment fragment = manager.getFragment();

            boolean isOpenChildFragment = false;

            // The child-window list is scanned under the fragment's own monitor, nested inside
            // this plugin's lock.
            synchronized (fragment) {
                for (WebViewFragment.ChildWindowData childWindow : fragment.getChildWindows()) {
                    if (childWindow.getWindowId() == windowId) {
                        isOpenChildFragment = true;
                        break;
                    }
                }
            }

            if (isOpenChildFragment) {
                queueClosedWindow(windowId);
            }
        }
    }

    @Override
    public void onInit() {
        // Each init starts without a state listener, while ids already queued are kept.
        stateListenerId = null;
    }

    @Override
    public String getPluginId() {
        return pluginName;
    }

    @Override
    public void execute(String callbackId, String command, Map<String, ? extends Object> params) {
        Log.v(getPluginId(), "command : " + command);

        // openChildWindow reads type (default "Fragment"), url and the keepScreenOn,
        // addToBackStack and isPortrait flags; an empty url fails with PARAMETER_ERROR, otherwise
        // a UrlLoadTask is posted to the web view.
        if (Intrinsics.areEqual(command, "openChildWindow")) {
            Ref.ObjectRef<String> url = new Ref.ObjectRef<>();
            url.element = "";

            Ref.ObjectRef<String> type = new Ref.ObjectRef<>();
            type.element = "Fragment";

            Ref.BooleanRef addToBackStack = new Ref.BooleanRef();
            addToBackStack.element = false;

            Ref.BooleanRef keepScreenOn = new Ref.BooleanRef();
            keepScreenOn.element = false;

            Ref.BooleanRef isPortrait = new Ref.BooleanRef();
            isPortrait.element = false;


            Object tempType = params.get("type");
            Log.i("child open", "" + params);
            if (tempType != null) {
                type.element = AppUtils.toStringOrDefault(tempType, "Fragment");
            }

            Object tempObj = params.get("url");
            if (tempObj != null) {
                url.element = AppUtils.toStringValue(tempObj, null, 1);
            }

            Object tempKeepScreenOn = params.get("keepScreenOn");
            // Flags are taken only when they are real Boolean values, so a string such as "true"
            // is ignored and false is kept.
            if (tempKeepScreenOn != null && (tempKeepScreenOn instanceof Boolean)) {
                keepScreenOn.element = (Boolean) tempKeepScreenOn;
            }

            Object tempAddToBackStack = params.get("addToBackStack");
            if (tempAddToBackStack != null && (tempAddToBackStack instanceof Boolean)) {
                addToBackStack.element = (Boolean) tempAddToBackStack;
            }

            Object tempIsPortrait = params.get("isPortrait");
            if (tempIsPortrait != null && (tempIsPortrait instanceof Boolean)) {
                isPortrait.element = (Boolean) tempIsPortrait;
            }

            if (url.element.length() == 0) {
                manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false);
            } else {
                UrlLoadTask task = new UrlLoadTask(this, url.element, type.element, keepScreenOn.element, isPortrait.element, callbackId);
                manager.webView.post(task);
            }
            return;
        }

        if (Intrinsics.areEqual(command, "closeThisWindow")) {
            // closeThisWindow coerces autoRefreshParentWindow with toBooleanOrDefault, unlike the
            // strict Boolean checks above, and reports success right after closeWindow returns.
            boolean autoRefreshParentWindow = false;
            Object obj = params.get("autoRefreshParentWindow");

            if (obj != null) {
                autoRefreshParentWindow = AppUtils.toBooleanOrDefault(obj, false);
            }

            manager.getFragment().closeWindow(autoRefreshParentWindow);
            manager.callJavascript(callbackId, MapsKt.emptyMap(), true);
            return;
        }

        if (Intrinsics.areEqual(command, "setChildWindowStateListener")) {
            // The listener's callback id is kept for later events and not answered now;
            // registering at once delivers any ids queued while there was no listener.
            stateListenerId = callbackId;
            flushClosedWindows();
            return;
        }

        if (Intrinsics.areEqual(command, "removeChildWindowStateListener")) {
            stateListenerId = null;
            manager.callJavascript(callbackId, MapsKt.emptyMap(), true);
            return;
        }

        // openUrl needs a non-empty url; the UrlOpenTask runs on the UI thread and sends the
        // callback itself.
        if (Intrinsics.areEqual(command, "openUrl")) {
            Ref.ObjectRef<String> url = new Ref.ObjectRef<>();
            url.element = "";

            Object obj = params.get("url");
            if (obj != null) {
                url.element = AppUtils.toStringValue(obj, null, 1);
            }

            if (url.element.length() == 0) {
                manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false);
            } else {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new UrlOpenTask(this, context, url, callbackId));
                }
            }
            return;
        }

        // openUrlScheme treats androidUrl as the required primary and androidSecondaryUrl as an
        // optional fallback that stays empty when absent.
        if (Intrinsics.areEqual(command, "openUrlScheme")) {
            Ref.ObjectRef<String> url = new Ref.ObjectRef<>();
            url.element = "";

            Ref.ObjectRef<String> secondaryUrl = new Ref.ObjectRef<>();
            secondaryUrl.element = "";

            Object obj = params.get("androidUrl");
            if (obj != null) {
                url.element = AppUtils.toStringValue(obj, null, 1);
            }

            Object obj2 = params.get("androidSecondaryUrl");
            if (obj2 != null) {
                secondaryUrl.element = AppUtils.toStringValue(obj2, null, 1);
            }

            if (url.element.length() == 0) {
                manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false);
            } else {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new UrlSchemeTask(this, context, url, callbackId, secondaryUrl));
                }
            }
            return;
        }

        if (Intrinsics.areEqual(command, "showToast")) {
            Ref.BooleanRef isShort = new Ref.BooleanRef();
            // A false default here means ToastTask shows a long toast unless isShort is sent as
            // true.
            isShort.element = false;

            Ref.ObjectRef<String> messageStr = new Ref.ObjectRef<>();
            messageStr.element = "";

            Object obj = params.get("body");
            if (obj != null) {
                messageStr.element = AppUtils.toStringValue(obj, null, 1);
            }

            Object obj2 = params.get("isShort");
            if (obj2 != null) {
                isShort.element = AppUtils.toBooleanOrDefault(obj2, false);
            }

            // The toast needs an Activity to run on the UI thread; any other context answers
            // NOT_SUPPORTED.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new ToastTask(this, isShort, context, messageStr, callbackId));
            } else {
                manager.callJavascript(callbackId, ErrorCodes.NOT_SUPPORTED, false);
            }
            return;
        }

        if (Intrinsics.areEqual(command, "removeAllCookies")) {
            // Cookie removal is posted to the web view's thread, and ClearCookiesTask answers the
            // callback.
            manager.webView.post(new ClearCookiesTask(this, callbackId));
            return;
        }

        if (Intrinsics.areEqual(command, "logout")) {

            Log.v(pluginName, "logout 11");
            // Writes true under "sel_country" in the private "PREF" preferences with a synchronous
            // commit before switching screens.
            SharedPreferences.Editor editor = context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit();
            editor.putBoolean("sel_country", true);
            editor.commit();

            if(context instanceof MainActivity) {
                Log.v(pluginName, "logout 22");
                ((MainActivity) context).showCountryFragment();
            }
            return;
        }

    }

    public final void queueClosedWindow(int windowId) {
        // The id is queued first and flushed at once only when the manager reports resumed;
        // otherwise it waits for onResume. The resumed field is read under the manager's own
        // monitor.
        synchronized(this) {
            pendingWindowIds.add(windowId);

            boolean resumed;
            synchronized (manager) {
                resumed = manager.resumed;
            }
            if (resumed) {
                flushClosedWindows();
            }
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume() {
        // Delivers anything queued while paused and applies any pending parent refresh.
        flushClosedWindows();
    }

    // Reports queued closed windows to the listener, then reloads the page if a refresh was requested
    public final synchronized void flushClosedWindows() {
        // Without a listener the ids stay queued for a later setChildWindowStateListener call or
        // resume.
        if (stateListenerId != null) {
            for (Integer windowId : pendingWindowIds) {
                // Each event is sent on the listener's callback as event "closed" with the
                // windowId, using the four-argument callJavascript form, unlike the one-shot
                // replies elsewhere.
                manager.callJavascript(
                        stateListenerId,
                        MapsKt.hashMapOf(new Pair<String, Object>("event", "closed"),
                                new Pair<String, Object>("windowId", windowId)),
                        true, false);
            }
            pendingWindowIds.clear();
        }

        final UtilPlugin self = this;
        // The refresh check is posted to the web view's thread and runs after this synchronized
        // method returns. It reads the flag under the plugin monitor and clears it before
        // reloading, so one pending true is used up by the first posted check.
        manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                boolean refresh;
                synchronized(self) {
                    refresh = self.autoRefreshParent;
                }
                if (refresh) {
                    setAutoRefreshParent(false);
                    manager.webView.reload();
                }
            }
        });
    }

    /**
     * Synchronized so writes from activity results and from the posted refresh check share the
     * plugin monitor that guards the reads.
     */
    public synchronized void setAutoRefreshParent(boolean value) {
        autoRefreshParent = value;
    }

}
