/*
 * Runnable that starts the wrapped SplashThread when run; a second run throws
 * IllegalThreadStateException.
 */
package app.webview;

public final class SplashStarter implements Runnable {
    public final SplashThread splashThread;

    public SplashStarter(SplashThread splashThread) {
        this.splashThread = splashThread;
    }

    @Override
    public final void run() {
        this.splashThread.start();
    }
}
