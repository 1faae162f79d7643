/*
 * Relays keyboard visibility changes to the page: each change posts a check to the web view, and
 * only if DevicePlugin still has a keyboard listener id at that point is an OpenedEventTask for
 * that id posted in turn.
 */
package app.plugin.action;

import com.brabezo.april30.android.MainActivity;

public final class KeyboardStateListener implements MainActivity.VisibilityListener {
    public final DevicePlugin host;

    public KeyboardStateListener(DevicePlugin host) {
        this.host = host;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        host.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                String keyboardListenerId = host.getKeyboardListenerId();
                if (keyboardListenerId != null) {
                    host.manager.webView.post(new OpenedEventTask(keyboardListenerId, host));
                }
            }
        });
    }
}
