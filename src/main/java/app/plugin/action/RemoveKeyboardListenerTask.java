/*
 * Calls DevicePlugin.removeKeyboardListener when run, on whichever thread runs the task.
 */
package app.plugin.action;

public final class RemoveKeyboardListenerTask implements Runnable {
    public final DevicePlugin host;

    public RemoveKeyboardListenerTask(DevicePlugin host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.removeKeyboardListener();
    }
}
