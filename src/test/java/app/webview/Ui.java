/*
 * Test helpers that launch MainActivity and set up the conditions around it. One method gives
 * access to the "PREF" preferences file, and another marks the country as chosen before the
 * activity starts. A third puts the update screen in the fragment container, and a fourth sets the
 * network state that the connectivity service reports.
 */
package app.webview;

import android.content.*;
import android.net.*;
import com.brabezo.april30.android.*;
import org.robolectric.shadows.ShadowNetworkInfo;
import testing.Host;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by this package's tests. */
final class Ui {
    static final String HOME = "https://portal.alpha.example/";

    private Ui() {
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and "PREF" is the same file that Host.countryChosen
        // writes.
        return Host.app().getSharedPreferences("PREF", 0);
    }

    /** Starts MainActivity with the country chosen (home HOME); returns its root web view fragment. */
    static PluginWebViewFragment launchRoot(Intent intent) {
        // This must run before the launch, because the activity reads the preference while it
        // starts.
        Host.countryChosen(HOME);
        return Host.root(Host.launch(intent));
    }

    /** Shows the update screen the way finishIntro does below SDK 24 with an old system WebView. */
    static UpdateFragment showUpdateScreen(MainActivity activity) {
        UpdateFragment update = new UpdateFragment();
        activity.setUpdateFragment(update);
        activity.replaceFragment(R.id.fragment_container, update, false, R.anim.slide_in_up, R.anim.slide_in_down);
        // Runs the posted fragment transaction, so the update fragment is attached when it is
        // returned.
        Host.idle();
        return update;
    }

    static void network(boolean online) {
        // An active network of null is what makes the app see itself as offline.
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }
}
