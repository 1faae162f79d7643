/*
 * Runs the app as a program rather than as a check, and asserts nothing. It opens local speech and
 * upload servers and builds MainActivity with the optional url property. It then advances the main
 * looper in 100 ms steps for the "seconds" property (3 by default) and prints each fragment. For a
 * web view fragment with a view, it also prints the last loaded url, the alpha and the visibility
 * of three views. The activity is destroyed before the servers are closed.
 */
package start;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.brabezo.april30.android.MainActivity;
import com.brabezo.april30.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.webview.WebViewFragment;
import stubs.speech.SpeechServer;
import stubs.upload.UploadServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Robolectric is the Android host. Starts MainActivity with the
 * "url" extra (-Durl=...), runs the main looper for a few seconds and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp -Durl=https://example.org/
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers the app talks to, as stand-ins on this machine (stubs/)
        SpeechServer speech = SpeechServer.open();
        // Port 0 lets the system choose a free port, which url() then reports.
        UploadServer upload = UploadServer.start(0);
        System.out.println("stand-ins: speech server wss://rec.example:9550/ (stubs/hosts), upload server " + upload.url());
        // -Dlog=true sends Robolectric's log output to stdout.
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String url = System.getProperty("url");
        // A missing or empty property adds no extra, so the activity starts with its default.
        if (url != null && !url.isEmpty()) intent.putExtra("url", url);
        // setup() drives the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Glide decodes on its own threads: give them real time while the main looper's clock runs.
        for (long ms = 0; ms < Long.getLong("seconds", 3) * 1000; ms += 100) {
            // Each step gives 100 ms of looper time and then 20 ms of real time. The default 3
            // seconds makes 30 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt only ends the waiting early; the screen is still printed.
                break;
            }
        }
        MainActivity activity = controller.get();
        System.out.println("== Screen of " + activity.getClass().getSimpleName());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("fragment: " + f.getClass().getSimpleName() + (f.isVisible() ? " (shown)" : ""));
            // Fragments without a view have no web view to report.
            if (f instanceof WebViewFragment && f.getView() != null) {
                WebView webView = ((WebViewFragment) f).getWebView();
                System.out.println("  web view loaded url: " + shadowOf(webView).getLastLoadedUrl()
                        + ", alpha " + webView.getAlpha());
                print(f.getView(), "toolbar", R.id.toolbarView);
                print(f.getView(), "user back button", R.id.userGoBackBtn);
                print(f.getView(), "error page container", R.id.webStateContainer);
            }
        }
        // The activity is torn down first, so nothing is still calling the servers when they
        // close.
        controller.pause().stop().destroy();
        speech.close();
        upload.stop();
    }

    /**
     * Prints "absent" when the id is not in this layout; INVISIBLE and GONE both print as
     * "hidden".
     */
    private static void print(View root, String name, int id) {
        View v = root.findViewById(id);
        System.out.println("  " + name + ": " + (v == null ? "absent" : v.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
