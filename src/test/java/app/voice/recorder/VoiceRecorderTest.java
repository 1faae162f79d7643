/*
 * Tests VoiceRecorderPlugin commands sent from the root window of a launched main activity:
 * starting and stopping recordings, permission handling, and ending a recording when the activity
 * pauses or the page reloads. It also covers state-listener events and deleting recorded files.
 * Replies and events come back as callFromNative scripts, which await parses into [success,
 * result] so that expect can compare them as JSON. The MediaRecorder inside the plugin's
 * VoiceRecorder is read by reflection to check how it was configured and whether it was released.
 */
package app.voice.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import com.brabezo.april30.android.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: VoiceRecorderPlugin records into voiceRecording/ and reports the file to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class VoiceRecorderTest {
    /**
     * A successful reply with an empty result, in await's [success, result] form.
     */
    private static final String OK = "[true,{}]";
    private static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    private ActivityController<MainActivity> controller;
    private PluginWebViewFragment root;
    private VoiceRecorderPlugin plugin;

    @Before
    public void setUp() {
        ScriptRecorder.scripts.clear();
        controller = Host.launched(new Intent().putExtra("url", "https://example.org/"));
        root = Host.root(controller.get());
        // This is the plugin instance the bridge dispatches to, so its recorder and folder are the
        // ones the commands use.
        plugin = (VoiceRecorderPlugin) root.webBridge.findPlugin("VoiceRecorderPlugin");
    }

    @After
    public void tearDown() {
        // Pausing first lets the plugin end any recording still running before its recorder is
        // released.
        controller.pause();
        Host.run(200);
        plugin.recorder.release();
        Host.finish();
    }

    private void exec(String command, String params, String id) {
        Host.exec(root, "VoiceRecorderPlugin", command, params, id);
    }

    /** Waits up to ms for a script to id containing text; gives it as [success, result], or null. */
    private static JsonElement await(String id, String text, long ms) {
        // Group 1 is the result JSON, group 2 the success flag and group 3 the final flag, which
        // is dropped. The greedy first group takes everything up to the last two flags.
        Pattern p = Pattern.compile("window\\.jsntif\\.callFromNative\\(" + id + ",(.*),(true|false),(true|false)\\);");
        Matcher[] found = new Matcher[1];
        Host.runUntil(() -> {
            synchronized (ScriptRecorder.scripts) {
                // Later matches overwrite earlier ones, so the last matching script wins, and an
                // empty text accepts any script to this id. A fresh matcher is stored, so it is
                // matched again below to fill its groups.
                for (String s : ScriptRecorder.scripts) if (s.contains(text) && p.matcher(s).matches()) found[0] = p.matcher(s);
            }
            return found[0] != null;
        }, ms);
        // Returns null on timeout; otherwise, for example, callFromNative(2,{},true,true) gives
        // [true,{}].
        return found[0] == null || !found[0].matches() ? null : JsonParser.parseString("[" + found[0].group(2) + "," + found[0].group(1) + "]");
    }

    private static void expect(String expected, String id, String text) {
        // Compared as parsed JSON, with every recorded script shown in the failure message.
        assertEquals(id + " " + text + " in " + ScriptRecorder.scripts, JsonParser.parseString(expected), await(id, text, 5_000));
    }

    private ShadowMediaRecorder mediaRecorder() throws Exception {
        // recorder is private in VoiceRecorder, so reflection reads it from the plugin's instance.
        Field f = VoiceRecorder.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return shadowOf((MediaRecorder) f.get(plugin.recorder));
    }

    @Test
    public void pageRecordsAFileAndGetsItReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        exec("setStateListener", "{}", "1");
        exec("startRecording", "{\"fileName\":\"memo\",\"audioEncodingBitRate\":64000,\"audioSamplingRate\":44100,"
                + "\"audioChannel\":1,\"androidAudioSource\":\"MIC\",\"androidAudioEncoder\":\"AAC\"}", "2");
        expect(OK, "2", "");
        // While recording, an info update reaches listener 1 with amp 0.0.
        expect("[true,{\"event\":\"onRecordingInfoUpdate\",\"data\":{\"amp\":0.0}}]", "1", "onRecordingInfoUpdate");

        // The fileName memo gains .mp4 inside the plugin's recordingDir.
        File out = new File(plugin.recordingDir, "memo.mp4");
        ShadowMediaRecorder r = mediaRecorder();
        // The settings are compared as lists so that one failure shows all of them at once.
        assertEquals(Arrays.asList(ShadowMediaRecorder.STATE_RECORDING, out.getAbsolutePath(), MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.AudioSource.MIC, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1),
                Arrays.asList(r.getState(), r.getOutputPath(), r.getOutputFormat(), r.getAudioSource(), r.getAudioEncoder(),
                        r.getAudioEncodingBitRate(), r.getAudioSamplingRate(), r.getAudioChannels()));

        // the host's recorder would have written the audio and can read its metadata
        Files.write(out.toPath(), new byte[]{1, 2, 3, 4});
        // Registers 1500 and audio/mp4 for the file, which the captureComplete event reports as
        // duration and mimeType; size is the 4 bytes written.
        ShadowMediaMetadataRetriever.addMetadata(out.getAbsolutePath(), 9, "1500");
        ShadowMediaMetadataRetriever.addMetadata(out.getAbsolutePath(), 12, "audio/mp4");
        exec("stopRecording", "{}", "3");
        expect(OK, "3", "");
        expect("[true,{\"event\":\"captureComplete\",\"data\":{\"localPath\":\"" + out.getAbsolutePath()
                + "\",\"mimeType\":\"audio/mp4\",\"duration\":\"1500\",\"size\":4}}]", "1", "captureComplete");
        assertFalse(plugin.recorder.isRecording());
    }

    @Test
    public void emptyRecordingFailsAndANameLeavingTheFolderIsRejected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        exec("setStateListener", "{}", "1");
        // A name containing .. would leave recordingDir, so it fails with code -1 and nothing
        // records.
        exec("startRecording", "{\"fileName\":\"../x.mp4\"}", "2");
        expect("[false,{\"code\":-1,\"message\":\"Error\"}]", "2", "");
        assertFalse(plugin.recorder.isRecording());

        // Without a fileName the file is voiceRecord.mp4.
        exec("startRecording", "{}", "3");
        expect(OK, "3", "");
        File out = new File(plugin.recordingDir, "voiceRecord.mp4");
        assertEquals(out.getAbsolutePath(), mediaRecorder().getOutputPath());
        // The file is created empty, so stopping reports captureFailed and deletes the file.
        assertTrue(out.createNewFile());
        exec("stopRecording", "{}", "4");
        expect(OK, "4", "");
        expect("[true,{\"event\":\"captureFailed\"}]", "1", "captureFailed");
        assertFalse(out.exists());

        // Stopping when nothing is recording still succeeds.
        exec("stopRecording", "{}", "5");
        expect(OK, "5", "");
    }

    /** Plays the system's permission screen: answers the request for RECORD_AUDIO the app started. */
    private void answerPermission(int result) {
        ShadowActivity activity = shadowOf(controller.get());
        // Waits up to 5 s for the permission request, which shows up as an activity started for
        // result.
        assertTrue(Host.runUntil(() -> activity.peekNextStartedActivityForResult() != null, 5_000));
        assertEquals(RECORD_AUDIO, activity.getLastRequestedPermission().requestedPermissions[0]);
        Intent asked = activity.getNextStartedActivityForResult().intent;
        // The grant is applied before the result is delivered, so the plugin's check after the
        // answer sees it.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        activity.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void recordAudioIsAskedForAndADenialIsReported() throws Exception {
        // No grant is given before the start, so the plugin asks for RECORD_AUDIO, and the denial
        // gives code 2.
        exec("startRecording", "{}", "1");
        answerPermission(PackageManager.PERMISSION_DENIED);
        expect("[false,{\"code\":2,\"message\":\"Permission Denied\"}]", "1", "");
        assertFalse(plugin.recorder.isRecording());

        exec("startRecording", "{}", "2");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        expect(OK, "2", "");
        assertTrue(plugin.recorder.isRecording());
    }

    @Test
    public void leavingTheForegroundOrThePageEndsTheRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        exec("setStateListener", "{}", "1");
        exec("startRecording", "{\"fileName\":\"a.mp4\"}", "2");
        expect(OK, "2", "");
        File out = new File(plugin.recordingDir, "a.mp4");
        // Even with two bytes written, pausing reports captureFailed and deletes the file.
        Files.write(out.toPath(), new byte[]{1, 2});
        controller.pause();
        expect("[true,{\"event\":\"captureFailed\"}]", "1", "captureFailed");
        assertFalse(plugin.recorder.isRecording());
        assertFalse(out.exists());

        controller.resume();
        exec("startRecording", "{\"fileName\":\"b.mp4\"}", "3");
        expect(OK, "3", "");
        ShadowMediaRecorder recorder = mediaRecorder();
        // Cleared so the checks below see only scripts that follow the ready call.
        ScriptRecorder.scripts.clear();
        // The bridge's ready call, as sent by a newly loaded page, stops the recording and
        // releases the MediaRecorder without sending any captureFailed to listener 1.
        root.webBridge.callFromJavascript("jsntif://ready?callbackId=4");
        expect(OK, "4", "");
        assertTrue(Host.runUntil(() -> recorder.getState() == ShadowMediaRecorder.STATE_RELEASED, 5_000));
        assertFalse(plugin.recorder.isRecording());
        assertNull(await("1", "captureFailed", 300));
    }

    @Test
    public void removedListenerGetsNoEventsAndRemoveAllEmptiesTheFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        exec("setStateListener", "{}", "1");
        exec("startRecording", "{}", "2");
        // Waits for the listener's first event so it is known to be active before it is removed.
        assertNotNull(await("1", "onRecordingInfoUpdate", 5_000));
        exec("removeStateListener", "{}", "3");
        expect(OK, "3", "");
        ScriptRecorder.scripts.clear();
        // Recording goes on for 300 ms after the removal; any event in that time would be caught
        // below.
        Host.run(300);
        exec("stopRecording", "{}", "4");
        expect(OK, "4", "");
        // Nothing reaches callback 1, not even the stop's capture event.
        assertNull(await("1", "", 300));

        // A leftover file in the folder, which removeAllLocalRecordedFiles must delete.
        Files.write(new File(plugin.recordingDir, "old.mp4").toPath(), new byte[]{1});
        exec("removeAllLocalRecordedFiles", "{}", "5");
        expect(OK, "5", "");
        assertEquals(0, plugin.recordingDir.list().length);
    }
}
