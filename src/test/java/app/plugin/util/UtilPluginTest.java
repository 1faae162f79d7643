/*
 * Checks UtilPlugin commands on the root window of a launched main activity: opening links in
 * other apps, toasts, clearing cookies and logout. Setup makes the package manager resolve only
 * https VIEW intents, to a made-up browser, and makes starting any other activity fail. As a
 * result, whether a link opens depends only on its scheme. Every command uses callback id 7, and
 * reply builds the single script expected back, so each assertion compares the whole output of one
 * command.
 */
package app.plugin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.brabezo.april30.android.MainActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.plugin.error.ErrorCodes;
import app.webview.PluginWebViewFragment;
import com.google.gson.Gson;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class UtilPluginTest {

    /**
     * Expected error payloads are the ErrorCodes constants serialized by Gson.
     */
    private static final String UNKNOWN = new Gson().toJson(ErrorCodes.UNKNOWN_ERROR);
    private static final String PARAMETER = new Gson().toJson(ErrorCodes.PARAMETER_ERROR);

    private MainActivity activity;
    private PluginWebViewFragment root;

    @Before
    public void setUp() {
        ScriptRecorder.scripts.clear();
        Host.countryChosen("https://example.org/");
        activity = Host.launch(new Intent());
        root = Host.root(activity);
        Host.run(300);
        // Only https links have an app to open them; other schemes fail to start as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The browser component and its https filter give VIEW intents for https links a target to
        // resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private String exec(String command, String params) {
        return Host.exec(root, "UtilPlugin", command, params, "7").toString();
    }

    private static String reply(String json, boolean success) {
        // The JSON result comes first, then the success flag; the last argument is always true for
        // these replies.
        return "[window.jsntif.callFromNative(7," + json + "," + success + ",true);]";
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void commandsOpenLinksToastClearCookiesAndLogOut() {
        // openUrl replies with the URL it opened and starts a VIEW intent for that URL.
        assertEquals(reply("{\"result\":\"https://example.org/a\"}", true), exec("openUrl", "{\"url\":\"https://example.org/a\"}"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        assertEquals(reply("{\"result\":\"https://example.org/store\"}", true),
                exec("openUrlScheme", "{\"androidUrl\":\"market://details?id=x\",\"androidSecondaryUrl\":\"https://example.org/store\"}"));
        assertEquals("https://example.org/store", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(reply("{}", true), exec("showToast", "{\"body\":\"hello\",\"isShort\":true}"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        CookieManager.getInstance().setCookie("https://example.org/", "a=1");
        // The cookie set just before must be gone.
        assertEquals(reply("{}", true), exec("removeAllCookies", "{}"));
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));

        // logout sends no reply. After the posted work runs, the country-choice flag is set and
        // the country fragment is shown again.
        assertEquals("[]", exec("logout", "{}"));
        Host.run(300);
        assertTrue(activity.getSharedPreferences("PREF", Context.MODE_PRIVATE).getBoolean("sel_country", false));
        assertTrue(activity.getCountryFragment().isAdded());
    }

    @Test
    public void linksThatCannotOpenReplyErrors() {
        assertEquals(reply(PARAMETER, false), exec("openUrl", "{}"));
        // A URL that is present but has no app to open it gives an unknown error, not a parameter
        // error.
        assertEquals(reply(UNKNOWN, false), exec("openUrl", "{\"url\":\"market://details?id=x\"}"));
        // androidUrl is required even when a secondary URL is given.
        assertEquals(reply(PARAMETER, false), exec("openUrlScheme", "{\"androidSecondaryUrl\":\"https://example.org/\"}"));
        assertEquals(reply(UNKNOWN, false), exec("openUrlScheme", "{\"androidUrl\":\"market://details?id=x\"}"));
        assertEquals(reply(UNKNOWN, false),
                exec("openUrlScheme", "{\"androidUrl\":\"market://details?id=x\",\"androidSecondaryUrl\":\"intent://y\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // When androidUrl opens, it is used and the secondary URL is never started.
        assertEquals(reply("{\"result\":\"https://example.org/p\"}", true),
                exec("openUrlScheme", "{\"androidUrl\":\"https://example.org/p\",\"androidSecondaryUrl\":\"https://example.org/s\"}"));
        assertEquals("https://example.org/p", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without isShort the toast uses the long duration.
        exec("showToast", "{\"body\":\"long\"}");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
