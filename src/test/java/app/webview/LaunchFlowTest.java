/*
 * Starts MainActivity under Robolectric with different screen qualifiers, intent extras, files and
 * network states, and checks what launching does. The tests cover orientation and window flags per
 * screen class, the one-shot cookie wipe, the splash ending when its image fails, the splash delay
 * queue across pauses, the update screen's store button and the first-run country choice that sets
 * the home URL. RuntimeEnvironment.setQualifiers applies to every later start in the same test, so
 * the order of starts inside a test matters.
 */
package app.webview;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.*;
import com.brabezo.april30.android.*;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import java.io.File;
import config.RegionConfig;
import scheduling.PausableScheduler;
import testing.*;
import static android.content.pm.ActivityInfo.*;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1 beyond LaunchTest (screen rule, instant device, load failure), J2 update screen, J3 country choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class LaunchFlowTest {

    /**
     * Runs 1100 ms through Host.run before reading. Only the three flags masked out of the window
     * attributes are compared, so other window flags do not affect the result. Immersive means the
     * sticky immersive bit is set on the decor view.
     */
    private static void assertScreen(MainActivity a, int orientation, int flags, boolean immersive) {
        Host.run(1100);
        assertEquals(orientation, a.getRequestedOrientation());
        assertEquals(flags, a.getWindow().getAttributes().flags & (FLAG_FULLSCREEN | FLAG_FORCE_NOT_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertEquals(immersive, (a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void phonesArePortraitWithBarsAndTabletsLandscapeFullscreen() {
        // Default qualifiers give a phone, and the keepScreenOn extra adds FLAG_KEEP_SCREEN_ON
        // next to the forced-not-fullscreen flag.
        assertScreen(Host.start(MainActivity.class, new Intent().putExtra("keepScreenOn", true)).get(),
                SCREEN_ORIENTATION_PORTRAIT, FLAG_FORCE_NOT_FULLSCREEN | FLAG_KEEP_SCREEN_ON, false);
        RuntimeEnvironment.setQualifiers("xlarge-mdpi");
        assertScreen(Host.start(MainActivity.class, new Intent()).get(), SCREEN_ORIENTATION_LANDSCAPE, FLAG_FULLSCREEN, true);
        // A large screen whose density is off the list is a phone.
        RuntimeEnvironment.setQualifiers("large-ldpi");
        assertScreen(Host.start(MainActivity.class, new Intent()).get(), SCREEN_ORIENTATION_PORTRAIT, FLAG_FORCE_NOT_FULLSCREEN, false);
    }

    @Test
    public void instantDeviceFileClearsCookiesOnTheFirstStart() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(Ui.HOME, "sid=1");
        assertFalse(shadowOf(Ui.launchRoot(new Intent()).getWebView()).wasClearHistoryCalled());
        assertNotNull(cookies.getCookie(Ui.HOME));

        File marker = new File(Environment.getExternalStorageDirectory(), "cslp/april30.property");
        // Both calls must return true, so neither the directory nor the marker file may exist when
        // this test starts.
        assertTrue(marker.getParentFile().mkdirs() && marker.createNewFile());
        PluginWebViewFragment root = Ui.launchRoot(new Intent());
        ShadowWebView web = shadowOf(root.getWebView());
        assertTrue(web.wasClearHistoryCalled());
        assertNull(cookies.getCookie(Ui.HOME));
        // The pending flag is cleared after the wipe, so later starts keep their cookies, and the
        // home page still loads after clearing.
        assertFalse("one-shot", root.getClearCookiesPending());
        assertEquals(Ui.HOME, web.getLastLoadedUrl());
    }

    @Test
    public void splashLoadFailureEndsTheIntroAtOnce() {
        MainActivity activity = Host.start(MainActivity.class, new Intent()).get();
        SplashFragment splash = activity.getSplashFragment();
        ImageView image = splash.requireView().findViewById(R.id.imageView);
        // The failure callback is called directly with a null model and exception. The splash goes
        // at once instead of waiting out its delay, and because no country has been chosen yet the
        // country screen follows.
        new SplashFragment.ImageLoadListener(splash).onLoadFailed(null, null, new DrawableImageViewTarget(image), true);
        Host.idle();
        assertNull(activity.getSplashFragment());
        assertFalse(splash.isAdded());
        assertTrue("first run: country screen", activity.getCountryFragment().isAdded());
    }

    @Test
    public void theSplashQueueKeepsWhatIsLeftOfADelayOverTwoPauses() throws Exception {
        PausableScheduler queue = new PausableScheduler();
        boolean[] ran = {false};
        long start = System.currentTimeMillis();
        queue.postDelayed(() -> ran[0] = true, 2000);
        Thread.sleep(300);
        queue.pause();
        queue.resume();
        queue.pause();
        // left is what remains of the 2000 ms delay just before the last resume. If about 300 ms
        // have passed it is about 1700, so the task must not run in 1600 ms and must run within
        // 200 more. Two pause and resume cycles therefore neither restart the delay nor lose it.
        long left = 2000 - (System.currentTimeMillis() - start);
        queue.resume();
        Host.run(left - 100);
        assertFalse("fired early", ran[0]);
        Host.run(200);
        assertTrue(ran[0]);
    }

    @Test
    public void updateScreenOpensTheStoreOnlineAndToastsOffline() {
        MainActivity activity = (MainActivity) Ui.launchRoot(new Intent()).requireActivity();
        assertNull("SDK 35 needs no update screen", activity.getUpdateFragment());
        View button = Ui.showUpdateScreen(activity).requireView().findViewById(R.id.update_btn);

        Ui.network(false);
        button.performClick();
        // Offline the button only shows a toast: no activity is started and this one stays.
        assertEquals(activity.getString(R.string.check_network_state), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        Ui.network(true);
        button.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Online it opens the store page of the system WebView package and finishes the activity.
        assertEquals("market://details?id=com.google.android.webview", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunChoosesACountryAndLoadsItsUrl() {
        MainActivity activity = Host.launch(new Intent());
        PluginWebViewFragment root = Host.root(activity);
        ShadowWebView web = shadowOf(root.getWebView());
        // Until a country is chosen the WebView is fully transparent and nothing has been loaded.
        assertEquals(0f, root.getWebView().getAlpha(), 0f);
        assertNull(web.getLastLoadedUrl());

        CountryFragment country = activity.getCountryFragment();
        Spinner spinner = country.requireView().findViewById(R.id.spinner_country);
        // Spinner positions follow RegionConfig.countryNames, and the URL for position 1 is
        // RegionConfig.allowedUrls at the same index.
        assertEquals(RegionConfig.countryNames.get(1), spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        country.requireView().findViewById(R.id.btn_next).performClick();
        Host.idle();

        String url = RegionConfig.allowedUrls.get(1);
        // Choosing stores sel_country as false, so the country screen is not shown again, and
        // saves the chosen URL as homeUrl.
        assertFalse(Ui.prefs().getBoolean("sel_country", true));
        assertEquals(url, Ui.prefs().getString("homeUrl", null));
        assertNull(activity.getCountryFragment());
        assertFalse(country.isAdded());
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals(1f, root.getWebView().getAlpha(), 0f);
    }
}
