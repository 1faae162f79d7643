/*
 * Drives DevicePlugin the way the root page would, sending each command through Host.exec and
 * comparing the callFromNative scripts that come back with ones built by reply. Each test launches
 * a fresh MainActivity on a fixed URL, and the static ScriptRecorder.scripts list is shared across
 * tests. Permission tests grant permissions on the application shadow, then answer the activity's
 * request by hand through onRequestPermissionsResult. Keyboard and back-key tests change the
 * display height or send key events and let Host.run or Host.runUntil deliver the deferred
 * replies. The restart test replaces the security manager so that the process exit becomes an
 * exception the test can catch.
 */
package app.plugin.action;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.brabezo.april30.android.MainActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;

import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.plugin.error.ErrorCodes;
import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: DevicePlugin played from the root web view's page, with MainActivity's permission bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class DevicePluginTest {
    /**
     * Gson serialises this empty map as {}, the result of every success reply that carries no
     * data.
     */
    private static final Map<String, Object> NONE = new HashMap<>();
    private MainActivity activity;
    private PluginWebViewFragment root;

    @Before
    public void setUp() {
        // The recorder list is static, so scripts left over from an earlier test would otherwise
        // show up in this test's assertions.
        ScriptRecorder.scripts.clear();
        activity = Host.launch(new Intent().putExtra("url", "https://example.org/"));
        root = Host.root(activity);
    }

    /**
     * Every call goes to the DevicePlugin id on the root fragment, and the returned list is what
     * the assertions compare against reply(...).
     */
    private List<String> exec(String command, String params, String id) {
        return Host.exec(root, "DevicePlugin", command, params, id);
    }

    /**
     * Builds the exact script the bridge is expected to evaluate, for example reply("5", NONE,
     * true, true) gives window.jsntif.callFromNative(5,{},true,true); where removeAfter false
     * means the callback stays registered for more events.
     */
    private static List<String> reply(String id, Object params, boolean success, boolean removeAfter) {
        return Collections.singletonList("window.jsntif.callFromNative(" + id + "," + new Gson().toJson(params) + ","
                + success + "," + removeAfter + ");");
    }

    /**
     * Grants on the application shadow, so the activity's own permission checks see these
     * permissions as already held.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Sends one key-down event for the back key; the result is true when the activity consumed the
     * press.
     */
    private boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Only the permissions not yet granted are asked; the reply waits for Android's answer to that request. */
    @After
    public void finishActivities() {
        // Runs after every test, so each test's launch starts without activities left by the one
        // before.
        Host.finish();
    }

    @Test
    public void requestPermissionsAsksAndroidAndRepliesWithItsAnswer() {
        ShadowActivity shadow = shadowOf(activity);
        grant(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is already granted, and "Nope" and the number 3 name no group, so only
        // MODIFY_AUDIO_SETTINGS should be asked; the empty result shows no reply is sent before
        // Android answers.
        assertTrue(exec("requestPermissions", "{\"permissions\":[\"RecordAudio\",\"Nope\",3]}", "5").isEmpty());
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, asked.requestedPermissions);
        // Android's answer is fed back with the same request code, which lets the pending reply
        // for callback 5 go out.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        Host.run(200);
        assertEquals(reply("5", NONE, true, true), ScriptRecorder.scripts);

        ScriptRecorder.scripts.clear();
        exec("requestPermissions", "{\"permissions\":[\"Storage\"]}", "6");
        asked = shadow.getLastRequestedPermission();
        // The Storage group expands to both the read and the write external-storage permissions,
        // in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        int[] allGranted = {PERMISSION_GRANTED, PERMISSION_GRANTED};
        // An answer with a different request code must be ignored. The partial denial that follows
        // decides the outcome, and the later all-granted answer must not produce a second reply,
        // since exactly one script is expected.
        activity.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, allGranted);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allGranted);
        Host.run(200);
        assertEquals(reply("6", ErrorCodes.PERMISSION_DENIED, false, true), ScriptRecorder.scripts);
    }

    @Test
    public void requestPermissionsWithNothingToAskRepliesAtOnce() {
        // RecordVideo needs CAMERA and MODIFY_AUDIO_SETTINGS, both granted here, so the reply is
        // immediate; an unknown group also leaves nothing to ask, while a missing permissions key
        // is a parameter error.
        grant(Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        assertEquals(reply("1", NONE, true, true), exec("requestPermissions", "{\"permissions\":[\"RecordVideo\"]}", "1"));
        assertEquals(reply("2", NONE, true, true), exec("requestPermissions", "{\"permissions\":[\"Nope\"]}", "2"));
        assertEquals(reply("3", ErrorCodes.PARAMETER_ERROR, false, true), exec("requestPermissions", "{}", "3"));
        // None of the three calls reached Android's permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void getPermissionsListsEachPermissionOfEachGroup() {
        grant(Manifest.permission.CAMERA);
        // A permission shared by two groups, MODIFY_AUDIO_SETTINGS here, is listed once for each
        // group, in the order the groups were requested.
        String entries = "{\"permissions\":["
                + "{\"group\":\"RecordVideo\",\"name\":\"android.permission.CAMERA\",\"isGranted\":true},"
                + "{\"group\":\"RecordVideo\",\"name\":\"android.permission.MODIFY_AUDIO_SETTINGS\",\"isGranted\":false},"
                + "{\"group\":\"RecordAudio\",\"name\":\"android.permission.RECORD_AUDIO\",\"isGranted\":false},"
                + "{\"group\":\"RecordAudio\",\"name\":\"android.permission.MODIFY_AUDIO_SETTINGS\",\"isGranted\":false}]}";
        assertEquals(Collections.singletonList("window.jsntif.callFromNative(4," + entries + ",true,true);"),
                exec("getPermissions", "{\"permissions\":[\"RecordVideo\",\"RecordAudio\"]}", "4"));
        assertEquals(reply("5", ErrorCodes.PARAMETER_ERROR, false, true), exec("getPermissions", "{}", "5"));
    }

    @Test
    public void setKeepScreenOnSetsOrClearsTheWindowFlag() {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Success replies here keep the callback (removeAfter false), unlike most commands in this
        // class.
        assertEquals(reply("1", NONE, true, false), exec("setKeepScreenOn", "{\"keep\":true}", "1"));
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        assertEquals(reply("2", NONE, true, false), exec("setKeepScreenOn", "{\"keep\":false}", "2"));
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
        // A non-boolean keep value gets no reply at all, while a missing keep key gets a parameter
        // error.
        assertTrue(exec("setKeepScreenOn", "{\"keep\":\"yes\"}", "3").isEmpty());
        assertEquals(reply("4", ErrorCodes.PARAMETER_ERROR, false, true), exec("setKeepScreenOn", "{}", "4"));
    }

    /** The keyboard is seen as MainActivity sees it: the visible display frame shrinks below the root view. */
    @Test
    public void keyboardStateListenerReportsTheKeyboardUntilRemoved() {
        // Registering the listener sends nothing until the keyboard state changes.
        assertTrue(exec("setKeyboardStateListener", "{}", "11").isEmpty());
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        // Halving the display height is what makes the visible frame shrink below the root view,
        // which the activity reads as an open keyboard; runUntil waits up to 30 seconds for the
        // first script.
        shadowOf(display).setHeight(height / 2);
        assertTrue(Host.runUntil(() -> !ScriptRecorder.scripts.isEmpty(), 30_000));
        Host.run(100);
        // The event reply keeps callback 11 alive (removeAfter false) so later changes can still
        // be reported.
        assertEquals(reply("11", Collections.singletonMap("opened", true), true, false), ScriptRecorder.scripts);

        assertEquals(reply("12", NONE, true, true), exec("removeKeyboardStateListener", "{}", "12"));
        ScriptRecorder.scripts.clear();
        // Removing the listener also empties the activity's visibility listener list.
        assertTrue(activity.getVisibilityListeners().isEmpty());
        shadowOf(display).setHeight(height);
        // Restoring the height closes the keyboard; waiting for goBackHidden to clear shows the
        // activity saw the change, yet no script may follow.
        assertTrue(Host.runUntil(() -> !activity.goBackHidden, 30_000));
        Host.run(100);
        assertEquals(Collections.emptyList(), ScriptRecorder.scripts);
    }

    /** A back-key handler takes every back press (one event each) until it is removed. */
    @Test
    public void backKeyHandlerTakesBackPressesUntilRemoved() {
        assertTrue(exec("setBackKeyHandler", "{}", "21").isEmpty());
        // While the handler is set, each press is consumed (true) and produces one event for
        // callback 21.
        assertTrue(back());
        assertTrue(back());
        Host.run(100);
        assertEquals(Collections.nCopies(2, reply("21", NONE, true, false).get(0)), ScriptRecorder.scripts);
        assertEquals(reply("22", NONE, true, true), exec("removeBackKeyHandler", "{}", "22"));
        ScriptRecorder.scripts.clear();
        // After removal the presses fall through to the activity's default back handling, which
        // finishes it.
        back();
        back();
        Host.run(100);
        assertTrue(ScriptRecorder.scripts.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appCodeNetworkStateHomeAndExit() {
        assertEquals(reply("1", Collections.singletonMap("version", 17), true, true), exec("getAppCode", "{}", "1"));
        // With no active network the plugin reports available false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(reply("2", Collections.singletonMap("available", false), true, true), exec("getNetworkState", "{}", "2"));
        assertEquals(reply("3", NONE, true, true), exec("gotoHome", "{}", "3"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // exitApp sends no reply, because the activity is finishing.
        assertTrue(exec("exitApp", "{}", "4").isEmpty());
        assertTrue(activity.isFinishing());
    }

    /** restartApp sets the alarm that starts MainActivity again, then ends the process (stopped here). */
    @Test
    public void restartAppSetsTheAlarmThenExits() {
        // checkPermission is a no-op so that installing and later removing this manager is
        // allowed, and checkExit turns the process exit into a SecurityException that assertThrows
        // catches.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            assertThrows(SecurityException.class, () -> exec("restartApp", "{}", "1"));
        } finally {
            // Restored in finally so that a failed assertion still leaves later tests with real
            // exit behaviour.
            System.setSecurityManager(null);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The alarm is of type RTC, its PendingIntent is immutable, and its saved intent targets
        // MainActivity.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.operation.isImmutable());
        // restartApp does not finish the activity itself before it exits.
        assertFalse(activity.isFinishing());
    }
}
