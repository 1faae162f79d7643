/*
 * Drives the page-facing AndroidAppInterface through recording, MP3 encoding, duration lookup and
 * scoring against a local SpeechServer stub. Setup replaces the microphone with a source that
 * sleeps 50 ms per 800-sample read and fills in fixed samples. It then takes the interface object
 * the web view exposes as AndroidApp. Every result reaches the page as an appInterface script that
 * ScriptRecorder records, so tests wait for script prefixes with Host.runUntil and parse their
 * JSON argument. Recording and network work run off the test thread, which is why the script list
 * is read through copied snapshots.
 */
package app.stt.socket;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brabezo.april30.android.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import stubs.speech.SpeechServer;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the page's AndroidApp object (AndroidAppInterface) records, encodes and scores speech. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class SpeechTest {
    private MainActivity activity;
    private AndroidAppInterface app;
    private SpeechServer server;

    @Before
    public void launch() {
        // The microphone: 800 samples (50 ms at 16 kHz) per read, alternating 1200 and -400.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // size / 16 makes each read take as long as its audio lasts at 16 samples per
                    // millisecond, so 800 samples sleep 50 ms; an interrupt returns 0 samples.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 1200 : -400);
                return size;
            }
        });
        activity = Host.launch(new Intent().putExtra("url", "https://example.org/"));
        // This is the JavaScript interface registered under AndroidApp, the same object the page
        // calls. The script list is cleared after launch so only scripts from the test's own calls
        // are counted.
        app = (AndroidAppInterface) shadowOf(Host.root(activity).getWebView()).getJavascriptInterface("AndroidApp");
        ScriptRecorder.scripts.clear();
    }

    @After
    public void tearDown() throws Exception {
        SttSession.cache.stop();
        if (server != null) server.close();
        Host.finish();
    }

    @Test
    public void recordsFramesUntilTheLimitAndStoresTheTake() {
        grant();
        app.onStartRecord(1, 0);
        assertTrue(waitFor("appInterface.RecordTimeout();"));
        List<String> s = scripts();
        // The start is reported before any volume.
        assertEquals("appInterface.RecordResult(1);", s.get(0));
        // 1 s is 20 frames of 50 ms: the first frame only marks the start, 21 are kept, the next times out.
        int volumes = 0;
        for (String v : s.subList(0, s.indexOf("appInterface.RecordTimeout();"))) if (v.startsWith("appInterface.ReceiveVolume(")) {
            // The source gives identical frames, so every volume report must read 800.0.
            assertEquals("appInterface.ReceiveVolume(800.0);", v);
            volumes++;
        }
        assertEquals(21, volumes);
        // takes is the number of timeouts seen after 5 s more. Of the indices takes - 1 and takes
        // only one can be sent, so exactly one send fails and the other returns MP3 data.
        Host.run(5_000);
        int takes = count("appInterface.RecordTimeout();");
        app.onSendRecordFile(takes - 1);
        app.onSendRecordFile(takes);
        Host.run(100);
        assertEquals(1, count("appInterface.RecordSendFileResultFail();"));
        // The prefix includes '({' so that failure scripts, whose names start the same way, are
        // not matched.
        JsonObject take = arg("appInterface.RecordSendFileResult({");
        assertEquals("audio/mpeg", take.get("mimeType").getAsString());
        assertEquals(0xFF, take.getAsJsonArray("data").get(0).getAsInt() & 0xFF);

        // A take with another index keeps the stored takes; index 0 clears them.
        app.onStartRecord(5, 1);
        app.onSendRecordFile(0);
        Host.run(100);
        // Take 0 is still stored after a start with index 1, so no new failure appears.
        assertEquals(1, count("appInterface.RecordSendFileResultFail();"));
        app.onStopRecord();
        app.onStartRecord(5, 0);
        app.onSendRecordFile(0);
        Host.run(100);
        // Starting with index 0 cleared the stored takes, so sending take 0 now fails.
        assertEquals(2, count("appInterface.RecordSendFileResultFail();"));
    }

    @Test
    public void encodesTheStoppedTakeAsMp3() {
        grant();
        app.onStartRecord(5, 0);
        // Waits for at least 10 volume reports, about half a second of audio, before stopping.
        assertTrue(Host.runUntil(() -> count("appInterface.ReceiveVolume(") >= 10, 60_000));
        app.onStopRecord();
        assertTrue(waitFor("appInterface.RecordStopResult(1);"));
        // The number of frames captured is the input length the MP3 must cover.
        int frames = SttSession.pending.size();
        app.getRecordToByteArray();
        assertTrue(waitFor("appInterface.appGetRecordToByteArray("));
        JsonObject arg = arg("appInterface.appGetRecordToByteArray(");
        assertEquals("audio/mpeg", arg.get("mimeType").getAsString());
        JsonArray data = arg.getAsJsonArray("data");
        // MPEG-2 layer III frames, 32 kbps, 16 kHz, mono: 144 bytes and 576 samples each.
        assertEquals(0xFF, data.get(0).getAsInt() & 0xFF);
        assertEquals(0xF3, data.get(1).getAsInt() & 0xFF);
        assertEquals(0x48, data.get(2).getAsInt() & 0xFC);
        assertEquals(0xC0, data.get(3).getAsInt() & 0xC0);
        assertEquals(0, data.size() % 144);
        int mp3Samples = data.size() / 144 * 576;
        // The MP3 must cover every captured 800-sample frame with less than four frames of
        // padding. For example, 12 captured frames are 9600 samples, so 17 to 20 MP3 frames (9792
        // to 11520 samples) pass.
        assertTrue(mp3Samples + " for " + frames, mp3Samples >= frames * 800 && mp3Samples < frames * 800 + 4 * 576);
    }

    @Test
    public void asksForTheMicrophoneAndReportsADenial() {
        // Without a grant, the start asks for RECORD_AUDIO. A denial gives RecordResult(0), and a
        // second start that is granted goes on to report volumes.
        app.onStartRecord(5, 0);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(waitFor("appInterface.RecordResult(0);"));
        app.onStartRecord(5, 0);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(waitFor("appInterface.RecordResult(1);"));
        assertTrue(Host.runUntil(() -> count("appInterface.ReceiveVolume(") > 0, 60_000));
    }

    @Test
    public void reportsTheDurationOfARecording() {
        Uri uri = Uri.parse("file:///sdcard/take0.mp3");
        // Gives the media player a known duration of 1850 ms for this URI; the listener collects
        // the shadow of each player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(1850, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app.getRecDuration(uri.toString());
        assertTrue(waitFor("appInterface.RecordDuration(1850);"));
        // The player is released after its duration has been read.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // A file that cannot be played has no duration.
        app.getRecDuration("file:///sdcard/none.mp3");
        // An unregistered file gives -1.
        assertTrue(waitFor("appInterface.RecordDuration(-1);"));
    }

    @Test
    public void aTakeStoppedBeforeItsFirstFrameEncodesToNoBytes() {
        grant();
        app.onStartRecord(5, 0);
        // A take stopped at once has no frames, so the encoded byte array is empty.
        app.onStopRecord();
        assertTrue(waitFor("appInterface.RecordStopResult(1);"));
        app.getRecordToByteArray();
        assertTrue(waitFor("appInterface.appGetRecordToByteArray("));
        assertEquals(0, arg("appInterface.appGetRecordToByteArray(").getAsJsonArray("data").size());
    }

    @Test
    public void scoresTheTakeThroughTheSpeechServer() throws Exception {
        server = SpeechServer.open();
        List<byte[]> played = new ArrayList<>();
        // The listener captures audio written to an AudioTrack, which is how playback is observed.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        recordTake();
        int frames = SttSession.pending.size();
        // The scored words come from the first text; green is scored 0 where the second text has
        // red.
        app.onBatch("I like green apples", "I like red apples.", "take0", 1, 1);
        assertTrue(waitFor("appInterface.RecogResult("));
        JsonObject result = arg("appInterface.RecogResult(");
        assertEquals("[\"i\",\"like\",\"green\",\"apples\"]", result.get("words").toString());
        assertEquals("[100,100,0,100]", result.get("wordScores").toString());
        // 75 is the mean of the word scores: (100 + 100 + 0 + 100) / 4.
        assertEquals(75, result.get("totalScore").getAsInt());
        // The duration the server read from the MP3 frames covers the recorded frames (50 ms each).
        int epd = result.get("epd").getAsInt();
        // An MP3 frame of 576 samples at 16 kHz lasts 36 ms, so the slack is four frames; for
        // example, 12 frames must give 600 to 743 ms.
        assertTrue(epd + " for " + frames, epd >= frames * 50 && epd < frames * 50 + 4 * 36);
        assertEquals(1, server.connections.get());
        // The take is decoded and played back as the result is reported.
        assertEquals(1, played.size());
        assertTrue(played.get(0).length > 0);
    }

    @Test
    public void reportsServerFailuresAndRetriesOnceOnACertificateFailure() throws Exception {
        recordTake();
        // No server: the socket error is a message without a known prefix (RES_UNKWON, 0).
        app.onBatch("I like apples", "I like apples", "take0", 1, 1);
        assertTrue(waitFor("appInterface.RecogResultFail(0);"));

        // The server's fail message is reported by its prefix: set_grade_fail: is RES_SET_GRADE_FAIL (17).
        server = SpeechServer.open();
        // The same call with an empty second text is the one the stub fails.
        app.onBatch("I like apples", "", "take0", 1, 1);
        assertTrue(waitFor("appInterface.RecogResultFail(17);"));
        server.close();

        // A server with a certificate the app does not ship: one retry with crt_rec, then its failure (and log line).
        File store = new File(System.getProperty("java.io.tmpdir"), "speech-other-" + System.nanoTime() + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "other", "-dname", "CN=rec.example", "-ext", "san=dns:rec.example", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        store.delete();
        server = SpeechServer.open(ks, "secret".toCharArray());
        // Settles pending work so that the script count taken next is a clean baseline.
        Host.idle();
        int before = scripts().size();
        app.onBatch("I like apples", "I like apples", "take0", 1, 1);
        Host.runUntil(() -> server.connections.get() >= 2, 60_000);
        // After the second connection, 20 s more shows that no third attempt is made.
        Host.run(20_000);
        assertEquals(2, server.connections.get());
        // The retry leaves useNewCert false afterwards.
        assertFalse(app.getEngine().useNewCert);
        // Exactly two new scripts appear, and the first is the unknown failure.
        assertEquals(before + 2, scripts().size());
        assertEquals("appInterface.RecogResultFail(0);", scripts().get(before));
    }

    /**
     * Records a take of at least 12 volume reports and waits for its stop, leaving its frames
     * pending.
     */
    private void recordTake() {
        grant();
        app.onStartRecord(5, 0);
        assertTrue(Host.runUntil(() -> count("appInterface.ReceiveVolume(") >= 12, 60_000));
        app.onStopRecord();
        assertTrue(waitFor("appInterface.RecordStopResult(1);"));
    }

    private void grant() {
        // Granting on the application makes the permission check pass without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Plays the system's permission screen for the RECORD_AUDIO request the app started. */
    private void answerPermission(int result) {
        ShadowActivity shadow = shadowOf(activity);
        // The request shows up as an activity started for result.
        assertTrue(Host.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 60_000));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        // The grant is applied before the result is delivered, so the app's next check sees it.
        if (result == PackageManager.PERMISSION_GRANTED) grant();
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private static List<String> scripts() {
        // Takes a snapshot while holding the list's monitor, since scripts are added from other
        // threads while the test reads.
        synchronized (ScriptRecorder.scripts) {
            return new ArrayList<>(ScriptRecorder.scripts);
        }
    }

    private static int count(String prefix) {
        int n = 0;
        for (String s : scripts()) if (s.startsWith(prefix)) n++;
        return n;
    }

    private static String last(String prefix) {
        String found = null;
        for (String s : scripts()) if (s.startsWith(prefix)) found = s;
        return found;
    }

    /** The JSON object the last script with this prefix hands to the page. */
    private static JsonObject arg(String prefix) {
        String script = last(prefix);
        // Takes the text between the first '(' and the closing ');', so
        // 'appInterface.RecogResult({...});' yields '{...}'. Only the last script with the prefix
        // is used.
        return JsonParser.parseString(script.substring(script.indexOf('(') + 1, script.length() - 2)).getAsJsonObject();
    }

    private static boolean waitFor(String prefix) {
        // Waits at most 60 s of run time; returns false if the script never appears.
        return Host.runUntil(() -> count(prefix) > 0, 60_000);
    }
}
