package app.plugin.action;

public final class ReloadTask implements Runnable {
    public final DevicePlugin host;

    public ReloadTask(DevicePlugin host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.reload();
    }
}
