/*
 * Opens the hidden toolbar by touching LT, RT and RB in order, then clicks its buttons and menus.
 * The tests check the WebView calls, the loaded URLs, the stored preferences and the app restart.
 * taps() sends each touch and advances time between touches, which is how the one-second limit
 * between taps is tested. assertRestarts turns System.exit into an exception and then reads the
 * alarm left to start MainActivity again.
 */
package app.webview;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;
import com.brabezo.april30.android.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import java.security.Permission;
import config.ServerConfig;
import testing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J6: the hidden toolbar opened by the corner sequence, its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class ToolbarTest {
    private static final int LT = R.id.openToolbarBtnLT, RT = R.id.openToolbarBtnRT, RB = R.id.openToolbarBtnRB;

    /**
     * Sends a bare ACTION_DOWN at (1,1) to each view in turn and runs gapMs after each touch, the
     * last one included.
     */
    private static void taps(View root, long gapMs, int... ids) {
        for (int id : ids) {
            root.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            Host.run(gapMs);
        }
    }

    /**
     * checkPermission allows everything, so installing and removing this manager works. checkExit
     * throws with the status, so System.exit(0) becomes a SecurityException the test can read.
     */
    static class NoExit extends SecurityManager {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    /** The action must restart the app: System.exit(0) is stopped, the alarm that starts MainActivity checked. */
    private static void assertRestarts(MainActivity a, Runnable action) {
        System.setSecurityManager(new NoExit());
        try {
            action.run();
            fail("no System.exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removing the manager in finally ends its effect here even when the action fails.
            System.setSecurityManager(null);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm must be of type RTC, and its immutable PendingIntent must start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.operation.isImmutable());
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void onlyTheCornerSequenceWithinASecondEachOpensTheToolbar() {
        View root = Ui.launchRoot(new Intent()).requireView();
        View toolbar = root.findViewById(R.id.toolbarView);
        // The first three tries use 100 ms gaps with 1100 ms pauses between tries, and all are
        // wrong: the last tap differs, the sequence stops short, or it starts with RB.
        taps(root, 100, LT, RT, LT, RB, LT, RT, RB);
        Host.run(1100);
        taps(root, 100, LT, RT, LT);
        Host.run(1100);
        taps(root, 100, RB, LT, RT, LT);
        assertEquals(View.GONE, toolbar.getVisibility());
        Host.run(1100);

        // The full sequence LT RT LT RB LT RT LT opens the toolbar even with 900 ms between taps,
        // and closeToolBtn hides it again.
        taps(root, 900, LT, RT, LT, RB, LT, RT, LT);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        root.findViewById(R.id.closeToolBtn).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void toolbarButtonsNavigateReloadAndOpenTheTypedUrl() {
        PluginWebViewFragment fragment = Ui.launchRoot(new Intent());
        View root = fragment.requireView();
        ShadowWebView web = shadowOf(fragment.getWebView());
        assertEquals("root of MainActivity", View.GONE, root.findViewById(R.id.closeWindowToolBtn).getVisibility());

        web.pushEntryToHistory(Ui.HOME);
        web.pushEntryToHistory(Ui.HOME + "next");
        // goBackBtn and userGoBackBtn both go back, giving two back calls; only one of the two
        // forward clicks reaches goForward; reloadBtn reloads once.
        for (int id : new int[]{R.id.goBackBtn, R.id.goForwardBtn, R.id.goForwardBtn, R.id.userGoBackBtn, R.id.reloadBtn}) {
            root.findViewById(id).performClick();
        }
        assertEquals(2, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());

        ((TextView) root.findViewById(R.id.urlField)).setText("https://typed.example/");
        root.findViewById(R.id.openBtn).performClick();
        Host.idle();
        assertEquals("https://typed.example/", web.getLastLoadedUrl());
    }

    @Test
    public void startPageListAndTestMenuRestartOrLoadTheTesterPages() throws Exception {
        PluginWebViewFragment fragment = Ui.launchRoot(new Intent());
        fragment.requireView().findViewById(R.id.changeStartPageBtn).performClick();
        ShadowAlertDialog servers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ServerConfig.servers.size(), servers.getItems().length);
        // Items list every ServerConfig entry in order; choosing one stores its url as homeUrl and
        // restarts the app.
        assertEquals("* [STAGE] https://portal-test.beta.example/", servers.getItems()[2].toString());
        assertRestarts((MainActivity) fragment.requireActivity(), () -> servers.clickOnItem(2));
        assertEquals(ServerConfig.servers.get(2).url, Ui.prefs().getString("homeUrl", null));

        View testBtn = fragment.requireView().findViewById(R.id.testBtn);
        String[] pages = {"tester.html", "topical_speaking_tester.html", "playlist_tester.html"};
        for (int i = 0; i < pages.length; i++) {
            testBtn.performClick();
            // Items 1 to 3 load the tester pages from the assets, and opening each asset checks
            // that it exists.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i + 1);
            Host.idle();
            assertEquals("file:///android_asset/" + pages[i], shadowOf(fragment.getWebView()).getLastLoadedUrl());
            Host.app().getAssets().open(pages[i]).close();
        }
        testBtn.performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0, whose label ends with ON, sets webRemoteDebuggingEnabled and restarts the app.
        assertTrue(menu.getItems()[0].toString().endsWith("ON"));
        assertRestarts((MainActivity) fragment.requireActivity(), () -> menu.clickOnItem(0));
        assertTrue(Ui.prefs().getBoolean("webRemoteDebuggingEnabled", false));
    }
}
