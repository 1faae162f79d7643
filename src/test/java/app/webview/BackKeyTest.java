/*
 * Sends the back key to a started MainActivity and checks which case it takes: the splash, the
 * fragment back stack, the two-press exit window, a child window or the page's own back-key
 * handler. Each case is judged by onKeyDown's result, the toasts shown, the back stack count and
 * isFinishing. Every press goes through back(), and Host.finish runs after each test so no
 * activity carries over.
 */
package app.webview;

import android.content.Intent;
import android.view.KeyEvent;
import com.brabezo.april30.android.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import testing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J5: the back key through NavigatorActivity.onKeyDown and MainActivity.handleBackPress. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class BackKeyTest {

    /**
     * Sends only a key-down event with KEYCODE_BACK and returns what onKeyDown returns; every
     * press below expects true, even the one that finishes the activity.
     */
    private static boolean back(MainActivity a) {
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void backIsSwallowedWhileTheSplashIsUpUnlessAnUpdateScreenExists() {
        MainActivity a = Host.start(MainActivity.class, new Intent()).get();
        assertNotNull(a.getSplashFragment());
        // While the splash is up the press is consumed and nothing is shown, not even the exit
        // prompt.
        assertTrue(back(a));
        assertEquals(0, ShadowToast.shownToastCount());

        // Once an update screen exists the same press reaches the exit prompt, but a single press
        // does not finish.
        Ui.showUpdateScreen(a);
        assertTrue(back(a));
        assertEquals(a.getString(R.string.exitConfirm), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backStackPopsThenDoubleBackWithinASecondFinishes() throws Exception {
        MainActivity a = (MainActivity) Ui.launchRoot(new Intent()).requireActivity();
        a.replaceFragment(R.id.fragment_container, new BaseFragment(), true, 0, 0);
        Host.idle();
        // The first press pops the fragment pushed above, leaving a back stack of one and showing
        // no prompt.
        assertTrue(back(a));
        Host.idle();
        assertEquals(1, a.getBackStackCount());
        assertEquals(0, ShadowToast.shownToastCount());

        assertTrue(back(a));
        assertEquals(a.getString(R.string.exitConfirm), ShadowToast.getTextOfLatestToast());
        // Sleeping 1100 ms lets the one-second window lapse, so the third press counts as a first
        // press again: a second toast and no finish; the fourth press, inside the window,
        // finishes.
        Thread.sleep(1100);
        assertTrue(back(a));
        assertEquals("too late: asked again", 2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        assertTrue(back(a));
        assertTrue(a.isFinishing());

        // With useTwiceBackToFinish false one press finishes and shows no prompt, so the toast
        // count stays at 2.
        MainActivity single = (MainActivity) Ui.launchRoot(new Intent().putExtra("useTwiceBackToFinish", false)).requireActivity();
        assertTrue(back(single));
        assertTrue(single.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aChildWindowStillClosesOnBackAfterTheActivityIsRecreated() {
        Host.countryChosen("https://example.org/app/index.html");
        ActivityController<MainActivity> c = Host.launched(new Intent());
        Host.exec(Host.root(c.get()), "UtilPlugin", "openChildWindow", "{\"url\":\"c.html\"}", "1");
        c.recreate();
        // Recreation brings the splash back; the wait ends once it is gone, and root is read
        // afterwards because the recreated activity holds a new fragment.
        Host.runUntil(() -> c.get().getSplashFragment() == null, 10_000);
        PluginWebViewFragment root = Host.root(c.get());
        assertEquals(1, root.getChildWindows().size());
        assertTrue(back(c.get()));
        Host.run(300);
        assertTrue(root.getChildWindows().isEmpty());
    }

    @Test
    public void pageBackKeyHandlerThenHistoryKeepTheWindow() {
        ScriptRecorder.scripts.clear();
        PluginWebViewFragment root = Ui.launchRoot(new Intent());
        MainActivity a = (MainActivity) root.requireActivity();
        Host.exec(root, "DevicePlugin", "setBackKeyHandler", "{}", "9");
        assertTrue(back(a));
        Host.idle();
        // The handler registered under callback id 9 gets the key as this exact script; id 10 then
        // removes it.
        assertTrue(ScriptRecorder.scripts.contains("window.jsntif.callFromNative(9,{},true,false);"));
        Host.exec(root, "DevicePlugin", "removeBackKeyHandler", "{}", "10");

        // History is used only when the window handles the back key with history (set on child windows).
        ShadowWebView web = shadowOf(root.getWebView());
        web.setCanGoBack(true);
        root.setHandleBackKeyWithHistory(true);
        assertTrue(back(a));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
        root.setHandleBackKeyWithHistory(false);
        assertTrue(back(a));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
