/*
 * Drives the app under Robolectric for the tests. It seeds the preferences and starts MainActivity
 * through an ActivityController. Each controller is kept in a static list that finish, called
 * after every test, closes and empties. runUntil and run step the main looper's clock in 50 ms
 * increments with a short real sleep in between, so worker threads can post back. root finds the
 * root web view fragment, and exec plays a page's bridge call and returns the replies
 * ScriptRecorder captured during it.
 */
package testing;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brabezo.april30.android.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.webview.PluginWebViewFragment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android would and runs its main looper, with real time for worker threads. */
public final class Host {

    private Host() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Marks the country as chosen, so the root web view loads its page. */
    public static void countryChosen(String homeUrl) {
        // Writes to the same "PREF" file that Ui.prefs reads. commit writes synchronously, so the
        // values are there before the activity starts.
        app().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("sel_country", false).putString("homeUrl", homeUrl).commit();
    }

    /**
     * Static and shared by all tests, so finish must run after each test or the controllers pile
     * up.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static <T extends MainActivity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // Sets the target class, so a bare Intent built by a test still starts cls.
        intent.setClass(app(), cls);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        // Runs work that setup posted, so the caller sees the activity after its first pass.
        idle();
        return controller;
    }

    /** Ends the activities a test started, as Android would, so none of their timers outlives the test. */
    public static void finish() {
        for (ActivityController<?> controller : started) {
            try {
                // close drives the remaining lifecycle; a controller already destroyed throws, and
                // that is ignored.
                controller.close();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        started.clear();
    }

    /** Starts MainActivity and waits until its splash is gone. */
    public static MainActivity launch(Intent intent) {
        return launched(intent).get();
    }

    public static ActivityController<MainActivity> launched(Intent intent) {
        ActivityController<MainActivity> controller = start(MainActivity.class, intent);
        // The result is ignored: after 10 s the controller is returned even if the splash is still
        // there.
        runUntil(() -> controller.get().getSplashFragment() == null, 10_000);
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock in 50 ms steps, letting other threads run between steps. */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        // With maxMillis 200 the condition is checked at t = 0, 50, …, 200, with a 50 ms step
        // after each check. That is 250 ms of looper time, followed by a last check.
        for (long t = 0; t <= maxMillis; t += 50) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the calling test instead of being silently lost.
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    public static void run(long millis) {
        // The condition never holds, so this always runs the whole span, which is 250 ms for 200.
        runUntil(() -> false, millis);
    }

    public static PluginWebViewFragment root(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment that reports itself as root, or null if there is none.
            if (f instanceof PluginWebViewFragment && ((PluginWebViewFragment) f).isRootFragment()) return (PluginWebViewFragment) f;
        }
        return null;
    }

    /** Plays the page: calls the bridge as a page script would and returns the replies evaluated meanwhile. */
    public static List<String> exec(PluginWebViewFragment fragment, String pluginId, String command, String paramsJson, String callbackId) {
        // Records the list size first, so only scripts added by this call are returned.
        int before = ScriptRecorder.scripts.size();
        fragment.webBridge.callFromJavascript("jsntif://exec?pluginId=" + pluginId + "&command=" + command
                + "&params=" + android.net.Uri.encode(paramsJson) + "&callbackId=" + callbackId);
        run(200);
        // Locks the same list that ScriptRecorder appends to under its lock, and returns a copy
        // that later replies cannot change.
        synchronized (ScriptRecorder.scripts) {
            return new ArrayList<>(ScriptRecorder.scripts.subList(before, ScriptRecorder.scripts.size()));
        }
    }
}
