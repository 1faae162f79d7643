/*
 * Robolectric tests that drive PlayerPlugin commands from the root page and check the replies
 * ScriptRecorder captured. parse decodes each reply into an [id, result, success, removeAfter]
 * array. A reply with removeAfter true answers a command once. Listener callbacks (seek updates,
 * play completion, meter levels) arrive later under the listener's own id with removeAfter false.
 * The nested shadows supply what Robolectric's Visualizer, MediaPlayer and MediaMetadataRetriever
 * lack, media and wav make files the players can load, and Host.run, Host.idle and Host.runUntil
 * advance time so timed updates appear in order.
 */
package app.player;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import app.navigator.ResourceIds;
import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: PlayerPlugin reached by the root web view's page through jsntifAndroid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, PlayerPluginTest.MeterDevice.class, PlayerPluginTest.RateDevice.class, PlayerPluginTest.Retrievers.class})
public class PlayerPluginTest {
    /** What Robolectric's visualizer leaves out of the device: its capture size range and default. */
    @Implements(Visualizer.class)
    public static class MeterDevice extends ShadowVisualizer {
        /**
         * Starts at the top of the reported range, so a capture size read before any set is 1024.
         */
        public MeterDevice() {
            native_setCaptureSize(1024);
        }

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Reports 128 to 1024 as the capture sizes the device accepts.
            return new int[]{128, 1024};
        }
    }

    /** What Robolectric's media player leaves out of the device: its playback parameters. */
    @Implements(MediaPlayer.class)
    public static class RateDevice extends ShadowMediaPlayer {
        /**
         * Starts as default params and is replaced by setPlaybackParams, so a speed the plugin
         * sets can be read back from the MediaPlayer.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    /** Counts the metadata retrievers let go. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retrievers extends ShadowMediaMetadataRetriever {
        /**
         * Static and never reset, so tests compare it before and after a call rather than with a
         * fixed number.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    // Groups are callback id, result JSON, success and removeAfter. The greedy result group still
    // ends in the right place because two booleans must follow it.
    private static final Pattern REPLY = Pattern.compile("window\\.jsntif\\.callFromNative\\((\\d+),(.*),(true|false),(true|false)\\);");
    private static final String NO_PLAYER = "{\"code\":7,\"message\":\"No Player\"}";
    private static final String PARAMETER_ERROR = "{\"code\":1,\"message\":\"Parameter Error\"}";
    private static final String UNKNOWN_ERROR = "{\"code\":-1,\"message\":\"Error\"}";
    private PluginWebViewFragment root;

    @Before
    public void setUp() {
        ScriptRecorder.scripts.clear();
        root = Host.root(Host.launch(new Intent().putExtra("url", "https://example.org/")));
    }

    /** Replies as [id, result, success, removeAfter]. */
    private static List<JsonArray> parse(List<String> scripts) {
        List<JsonArray> out = new ArrayList<>();
        for (String s : scripts) {
            Matcher m = REPLY.matcher(s);
            // Every recorded script must be a reply; anything else fails the test with that script
            // as the message.
            assertTrue(s, m.matches());
            out.add(JsonParser.parseString("[" + m.group(1) + "," + m.group(2) + "," + m.group(3) + "," + m.group(4) + "]").getAsJsonArray());
        }
        return out;
    }

    // Builds an expected reply in the same shape parse gives, so whole replies compare with
    // assertEquals.
    private static JsonArray r(int id, String json, boolean success, boolean removeAfter) {
        return JsonParser.parseString("[" + id + "," + json + "," + success + "," + removeAfter + "]").getAsJsonArray();
    }

    private List<JsonArray> call(String command, String params, int id) {
        // Host.exec returns the scripts this command produced, which may include listener updates
        // it set off.
        return parse(Host.exec(root, "PlayerPlugin", command, params, String.valueOf(id)));
    }

    /** The one reply to a command. */
    private JsonArray one(String command, String params, int id) {
        List<JsonArray> replies = call(command, params, id);
        // Fails when a command also set off listener updates, so those tests use call instead.
        assertEquals(command + " " + replies, 1, replies.size());
        return replies.get(0);
    }

    private List<JsonArray> since(int from) {
        synchronized (ScriptRecorder.scripts) {
            // Copies under the list's lock so scripts appended meanwhile cannot disturb the view.
            // from is a scripts.size() taken before the action under test.
            return parse(new ArrayList<>(ScriptRecorder.scripts.subList(from, ScriptRecorder.scripts.size())));
        }
    }

    private PlayerWrapper player(String id) {
        return ((PlayerPlugin) root.webBridge.findPlugin("PlayerPlugin")).getPlayer(id);
    }

    private static Visualizer visualizer(Object owner) throws Exception {
        // Reads the private visualizer field of whichever object owns the meter: for
        // MediaPlayerWrapper that is its inner player, for the other players the wrapper itself.
        Field f = owner.getClass().getDeclaredField("visualizer");
        f.setAccessible(true);
        Visualizer v = (Visualizer) f.get(owner);
        assertNotNull("meter of " + owner, v);
        return v;
    }

    private static void grantAudio() {
        // Grants both permissions the meter relies on; the ExoPlayer test later denies them to
        // show the meter waiting for a grant.
        shadowOf((Application) Host.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS");
    }

    /** A meter source above full scale: 3 * 127 * 127 over 32768. */
    private static ShadowVisualizer.VisualizerSource loud() {
        return new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // The sum of squares 3 × 127² = 48387 exceeds 32768, and the tests expect the top
                // amp value 1.0 for it.
                fft[0] = fft[2] = fft[3] = 127;
                return 0;
            }
        };
    }

    /** A 16-bit mono 8 kHz WAV file of a tone. */
    private static File wav(String name, int millis) throws Exception {
        File f = new File(Host.app().getFilesDir(), name);
        // 8 kHz gives 8 samples a millisecond at two bytes each: 2000 ms makes 16000 samples and
        // 32000 data bytes.
        int n = 8 * millis, bytes = 2 * n;
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.writeBytes("RIFF");
            // RIFF fields are little-endian, hence reverseBytes on every int; the chunk size is
            // the 36 header bytes that follow plus the data.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // This int and the one before data each pack two 16-bit header fields in little-endian
            // order.
            out.writeInt(Integer.reverseBytes(0x10001));
            out.writeInt(Integer.reverseBytes(8000));
            // Byte rate 16000 is 8000 samples a second times two bytes.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(0x100002));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            byte[] pcm = new byte[bytes];
            for (int i = 0; i < n; i++) {
                // A sine with an 18-sample period, about 444 Hz at 8 kHz, at amplitude 8000 out of
                // 32767.
                short s = (short) (8000 * Math.sin(i * Math.PI / 9));
                // Low byte first, as WAV samples are little-endian.
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            out.write(pcm);
        }
        return f;
    }

    /** A file the platform MediaPlayer (a Robolectric shadow) knows to last the given time. */
    private static File media(String name, int millis) throws Exception {
        // The file holds only 10 ms; the shadow MediaPlayer reports the given duration for its
        // uri, and load answers with that duration.
        File f = wav(name, 10);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return f;
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void pageLoadsPlaysPausesSeeksAndHearsALocalAudioFile() throws Exception {
        grantAudio();
        String path = media("talk.mp3", 3000).getAbsolutePath();
        String a = "{\"playerId\":\"a\"";
        // With no playerType the player made is a MediaPlayerWrapper, which the cast below relies
        // on.
        assertEquals(r(1, "{}", true, true), one("addPlayerView", a + "}", 1));
        // Setting a listener sends no reply at once; its id is kept for later callbacks.
        assertEquals(0, call("setSeekListener", a + "}", 2).size());
        assertEquals(0, call("setPlayCompleteListener", a + "}", 3).size());
        assertEquals(0, call("setMeterListener", a + "}", 4).size());
        // The 3.0 s duration is the 3000 ms registered by media.
        assertEquals(r(5, "{\"currentTime\":0.0,\"duration\":3.0}", true, true), one("load", a + ",\"src\":\"" + path + "\"}", 5));

        List<JsonArray> played = call("play", a + "}", 6);
        assertEquals(r(6, "{}", true, true), played.get(0));
        // Besides the play reply, at least three seek updates under id 2 arrive while play runs.
        assertTrue(played.toString(), played.size() > 3);
        double t = 0;
        for (JsonArray update : played.subList(1, played.size())) {
            assertEquals(2, update.get(0).getAsInt());
            double now = update.get(1).getAsJsonObject().get("currentTime").getAsDouble();
            // Updates must rise strictly and stay well under the 3 s length.
            assertTrue(now > t && now < 0.5);
            t = now;
        }

        ShadowVisualizer meter = shadowOf(visualizer(((MediaPlayerWrapper) player("a")).player));
        meter.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // 64² + 32² + 32² = 6144, and 6144 / 32768 is the expected amp 0.1875.
                fft[0] = 64;
                fft[2] = 32;
                fft[3] = 32;
                return 0;
            }
        });
        int before = ScriptRecorder.scripts.size();
        meter.triggerDataCapture();
        Host.idle();
        // Only the meter reply appears, under listener id 4 with removeAfter false.
        assertEquals(List.of(r(4, "{\"amp\":0.1875}", true, false)), since(before));

        assertEquals(r(7, "{}", true, true), one("pause", a + "}", 7));
        before = ScriptRecorder.scripts.size();
        Host.run(500);
        // While paused, no seek update arrives across 500 ms.
        assertEquals(0, since(before).size());

        assertEquals(r(8, "{}", true, true), one("setCurrentTime", a + ",\"currentTime\":2.5}", 8));
        before = ScriptRecorder.scripts.size();
        call("play", a + "}", 9);
        // Index 1 skips the play reply to reach the first seek update, which must start just past
        // 2.5 s.
        double first = since(before).get(1).get(1).getAsJsonObject().get("currentTime").getAsDouble();
        assertTrue(String.valueOf(first), first > 2.5 && first < 2.6);
        // Playing from 2.5 s of a 3 s file ends within a second, when completion listener 3 fires.
        assertTrue(Host.runUntil(() -> ScriptRecorder.scripts.contains("window.jsntif.callFromNative(3,{},true,false);"), 1000));
        Host.run(200);
        List<JsonArray> end = since(ScriptRecorder.scripts.indexOf("window.jsntif.callFromNative(3,{},true,false);"));
        // Completion comes first, then a last seek update pinned at the full 3.0 s.
        assertEquals(List.of(r(3, "{}", true, false), r(2, "{\"currentTime\":3.0,\"duration\":3.0}", true, false)), end);

        int freed = Retrievers.released;
        assertEquals(r(10, "{\"duration\":3.0}", true, true), one("getMediaDuration", "{\"src\":\"" + path + "\"}", 10));
        // Reading a duration releases exactly one metadata retriever.
        assertEquals(freed + 1, Retrievers.released);
    }

    @Test
    public void volumeRateRestartAndRemovedListenersOnAMediaPlayer() throws Exception {
        String path = media("song.mp3", 2000).getAbsolutePath();
        String b = "{\"playerId\":\"b\"";
        one("addPlayerView", b + ",\"playerType\":\"mediaplayer\"}", 1);
        call("setSeekListener", b + "}", 2);
        call("setPlayCompleteListener", b + "}", 3);
        one("load", b + ",\"src\":\"" + path + "\"}", 4);
        // The platform MediaPlayer under the wrapper, whose shadow shows volume, speed and state.
        MediaPlayer mp = ((MediaPlayerWrapper) player("b")).player.mediaPlayer;

        assertEquals(r(5, "{}", true, true), one("setVolume", b + ",\"volume\":0.5}", 5));
        assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);
        // A negative volume ends as 0, checked here on the right channel.
        one("setVolume", b + ",\"volume\":-0.3}", 5);
        assertEquals(0f, shadowOf(mp).getRightVolume(), 0);
        assertEquals(r(6, "{}", true, true), one("setPlaybackRate", b + ",\"playbackRate\":1.5}", 6));
        // The wrapper reports the rate at once; the MediaPlayer's speed is checked after play.
        assertEquals(1.5, player("b").getPlaybackRate(), 0);
        assertEquals(r(7, "{}", true, true), one("setControlsVisiblity", b + ",\"show\":true}", 7));

        call("play", b + "}", 8);
        assertEquals(1.5f, mp.getPlaybackParams().getSpeed(), 0);
        // Waits for completion of the 2 s file played at 1.5x.
        assertTrue(Host.runUntil(() -> ScriptRecorder.scripts.contains("window.jsntif.callFromNative(3,{},true,false);"), 3000));
        List<JsonArray> restart = call("playAtStart", b + "}", 9);
        assertEquals(r(9, "{}", true, true), restart.get(0));
        // The first update after playAtStart is back near 0.
        assertTrue(restart.get(1).get(1).getAsJsonObject().get("currentTime").getAsDouble() < 0.1);

        assertEquals(r(10, "{}", true, true), one("removeSeekListener", b + "}", 10));
        assertEquals(r(11, "{}", true, true), one("removePlayCompleteListener", b + "}", 11));
        assertEquals(r(12, "{}", true, true), one("removeMeterListener", b + "}", 12));
        int before = ScriptRecorder.scripts.size();
        // 2500 ms outlasts the 2 s file, so any callback still registered would show up here.
        Host.run(2500);
        assertEquals(0, since(before).size());

        assertEquals(r(13, "{}", true, true), one("removePlayerView", b + "}", 13));
        assertNull(player("b"));
        // Removing the view releases the MediaPlayer, leaving its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        // Later commands for b fail with No Player.
        assertEquals(r(14, NO_PLAYER, false, true), call("play", b + "}", 14).get(0));
    }

    @Test
    public void exoPlayerLoadsAWavFileAndPlaysItToTheEndWithItsMeter() throws Exception {
        grantAudio();
        String path = wav("tone.wav", 2000).getAbsolutePath();
        String e = "{\"playerId\":\"e\"";
        assertEquals(r(1, "{}", true, true), one("addPlayerView", e + ",\"playerType\":\"exoplayer\"}", 1));
        // playerType exoplayer gives the ExoPlayer wrapper, which owns the visualizer field
        // itself.
        assertTrue(player("e") instanceof PlayerWrapperExoPlayer);
        call("setSeekListener", e + "}", 2);
        call("setPlayCompleteListener", e + "}", 3);
        call("setMeterListener", e + "}", 4);
        int before = ScriptRecorder.scripts.size();
        call("load", e + ",\"src\":\"" + path + "\"}", 5);
        // ExoPlayer answers load later, so the reply is awaited rather than taken from exec.
        assertTrue(Host.runUntil(() -> ScriptRecorder.scripts.size() > before, 5000));
        assertEquals(List.of(r(5, "{\"currentTime\":0.0,\"duration\":2.0}", true, true)), since(before));
        assertEquals(r(6, "{}", true, true), one("setPlaybackRate", e + ",\"playbackRate\":1.5}", 6));

        // The page's play and a capture of the meter's visualizer arrive together.
        int played = ScriptRecorder.scripts.size();
        // Called on the bridge directly rather than through Host.exec, so the meter capture below
        // can be triggered before the test waits.
        root.webBridge.callFromJavascript("jsntif://exec?pluginId=PlayerPlugin&command=play&params=" + Uri.encode(e + "}") + "&callbackId=7");
        ShadowVisualizer meter = shadowOf(visualizer(player("e")));
        meter.setSource(loud());
        meter.triggerDataCapture();
        assertTrue(Host.runUntil(() -> ScriptRecorder.scripts.contains("window.jsntif.callFromNative(3,{},true,false);"), 3000));
        Host.run(200);
        List<JsonArray> after = since(played);
        // The play reply comes first, then the capped amp 1.0.
        assertEquals(List.of(r(7, "{}", true, true), r(4, "{\"amp\":1.0}", true, false)), after.subList(0, 2));
        // The run ends with completion, then a seek update at 2.0 s, the length written into the
        // WAV itself.
        assertEquals(List.of(r(3, "{}", true, false), r(2, "{\"currentTime\":2.0,\"duration\":2.0}", true, false)),
                after.subList(after.size() - 2, after.size()));
        // The 1.5 rate set before play is the speed ExoPlayer runs at.
        assertEquals(1.5f, ((PlayerWrapperExoPlayer) player("e")).exoPlayer.getPlaybackParameters().speed, 0);

        // Loading a file that does not exist answers with the generic error code -1.
        assertEquals(r(8, UNKNOWN_ERROR, false, true), one("load", e + ",\"src\":\"" + path + ".gone\"}", 8));

        // Loaded again without the audio permissions: the meter runs once the user grants them.
        shadowOf((Application) Host.app()).denyPermissions("android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS");
        call("load", e + ",\"src\":\"" + path + "\"}", 10);
        ShadowActivity activity = shadowOf(root.requireActivity());
        // Without the permissions, load makes the activity ask for them; waits until a request is
        // recorded.
        assertTrue(Host.runUntil(() -> activity.getLastRequestedPermission() != null, 5000));
        grantAudio();
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        // Delivers 0, the grant result, for both permissions, as the system would after the user
        // agrees.
        root.requireActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // After that result the meter's visualizer is enabled.
        assertTrue(visualizer(player("e")).getEnabled());
        assertEquals(r(9, "{}", true, true), one("removePlayerView", e + "}", 9));
    }

    @Test
    public void aRectGivesAVideoViewPlacedOverThePage() throws Exception {
        grantAudio();
        // windowSize sets the page's coordinate space; rect values are scaled from it to the web
        // view's pixel size.
        String v = "{\"playerId\":\"v\",\"windowSize\":{\"width\":100,\"height\":100}";
        ViewGroup content = root.requireView().findViewById(ResourceIds.contentContainer);
        int w = root.getWebView().getWidth(), h = root.getWebView().getHeight();
        assertEquals(r(1, "{}", true, true), one("addPlayerView", v + ",\"rect\":{\"x\":10,\"y\":20,\"width\":50,\"height\":40}}", 1));
        View container = player("v").containerView;
        assertEquals(content, container.getParent());
        // x 10 of a width of 100 is 10 %, so the container sits at w * 0.1; y 20 gives h * 0.2 and
        // width 50 gives w * 0.5.
        assertEquals(Math.round(w * 0.1), container.getX(), 0);
        assertEquals(Math.round(h * 0.2), container.getY(), 0);
        assertEquals(Math.round(w * 0.5), container.getLayoutParams().width);
        VideoView video = (VideoView) ((ViewGroup) container).getChildAt(0);

        // With the same windowSize, x 30 maps to w * 0.3 and height 10 to h * 0.1.
        assertEquals(r(2, "{}", true, true), one("setRect", v + ",\"rect\":{\"x\":30,\"y\":40,\"width\":20,\"height\":10}}", 2));
        assertEquals(Math.round(w * 0.3), container.getX(), 0);
        assertEquals(Math.round(h * 0.1), container.getLayoutParams().height);

        assertEquals(r(3, "{}", true, true), one("setViewVisibility", "{\"playerId\":\"v\",\"show\":false}", 3));
        // Hiding disables the container and moves it to the back of the content container.
        assertTrue(!container.isEnabled() && content.indexOfChild(container) == 0);
        one("setViewVisibility", "{\"playerId\":\"v\",\"show\":true}", 3);
        // Showing enables it and brings it to the front as the last child.
        assertTrue(container.isEnabled() && content.indexOfChild(container) == content.getChildCount() - 1);
        assertEquals(r(4, "{}", true, true), one("setControlsVisiblity", "{\"playerId\":\"v\",\"show\":true}", 4));
        // Showing controls attaches a controller to the VideoView player.
        assertNotNull(((VideoViewPlayer) player("v")).getController());

        // The page loads a video; the platform's VideoView (a Robolectric shadow) prepares it.
        File clip = media("clip.mp4", 4000);
        String path = clip.getAbsolutePath();
        assertEquals(0, call("setMeterListener", "{\"playerId\":\"v\"}", 8).size());
        // For a VideoView player, load sends no reply until the view reports itself prepared.
        assertEquals(0, call("load", "{\"playerId\":\"v\",\"src\":\"" + path + "\"}", 5).size());
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(video).getVideoURIString());
        // A duration of 4000 ms gives the 4.0 in the load reply.
        shadowOf(video).setDuration(4000);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(Host.app(), Uri.fromFile(clip));
        mp.prepare();
        int before = ScriptRecorder.scripts.size();
        // Calling the prepared listener by hand sends the load reply and hands the plugin mp,
        // which the rate check below reads.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        Host.run(100);
        assertEquals(List.of(r(5, "{\"currentTime\":0.0,\"duration\":4.0}", true, true)), since(before));
        one("setPlaybackRate", "{\"playerId\":\"v\",\"playbackRate\":2.0}", 6);
        assertEquals(r(6, "{}", true, true), one("play", "{\"playerId\":\"v\"}", 6));
        assertTrue(video.isPlaying());
        // The 2.0 rate set before play lands on the MediaPlayer given at prepare.
        assertEquals(2.0f, mp.getPlaybackParams().getSpeed(), 0);
        mp.start(); // as the platform's VideoView does
        ShadowVisualizer meter = shadowOf(visualizer(player("v")));
        meter.setSource(loud());
        before = ScriptRecorder.scripts.size();
        meter.triggerDataCapture();
        Host.idle();
        // The meter reply goes to listener 8, the id given when the meter was set before loading.
        assertEquals(List.of(r(8, "{\"amp\":1.0}", true, false)), since(before));

        assertEquals(r(7, "{}", true, true), one("removePlayerView", "{\"playerId\":\"v\"}", 7));
        // Removal detaches the container and leaves the bridge with no followers.
        assertNull(container.getParent());
        assertEquals(0, root.webBridge.followers.size());
    }

    @Test
    public void missingPlayersBadValuesAndUnknownTypesAreRefused() throws Exception {
        String q = "{\"playerId\":\"q\"";
        // Without a playerId there is no player to find.
        assertEquals(r(1, NO_PLAYER, false, true), one("load", "{\"src\":\"/a.mp3\"}", 1));
        assertEquals(r(2, NO_PLAYER, false, true), call("pause", q + "}", 2).get(0));
        // An unknown audioType is refused as Not Supported, and no player is created for q.
        assertEquals(r(3, "{\"code\":10,\"message\":\"Not Supported\"}", false, true), one("addPlayerView", q + ",\"audioType\":\"radio\"}", 3));
        assertNull(player("q"));
        // A load for q, which has no player yet, answers Parameter Error rather than No Player.
        assertEquals(r(4, PARAMETER_ERROR, false, true), one("load", q + ",\"src\":\"/a.mp3\"}", 4));

        one("addPlayerView", q + "}", 5);
        PlayerWrapper first = player("q");
        // Adding q again succeeds but keeps the first MediaPlayerWrapper rather than making an
        // ExoPlayer one.
        assertEquals(r(5, "{}", true, true), one("addPlayerView", q + ",\"playerType\":\"EXOPLAYER\"}", 5));
        assertTrue(first == player("q") && first instanceof MediaPlayerWrapper);

        // This and the following calls lack a value or give one of the wrong JSON type, and each
        // is answered with Parameter Error.
        assertEquals(r(6, PARAMETER_ERROR, false, true), one("load", q + "}", 6));
        assertEquals(r(7, PARAMETER_ERROR, false, true), one("setCurrentTime", q + ",\"currentTime\":\"1\"}", 7));
        assertEquals(r(8, PARAMETER_ERROR, false, true), one("setVolume", q + "}", 8));
        assertEquals(r(9, PARAMETER_ERROR, false, true), one("setPlaybackRate", q + ",\"playbackRate\":\"fast\"}", 9));
        assertEquals(r(10, PARAMETER_ERROR, false, true), one("setControlsVisiblity", q + ",\"show\":\"yes\"}", 10));
        assertEquals(r(11, PARAMETER_ERROR, false, true), one("setViewVisibility", q + "}", 11));
        assertEquals(r(12, PARAMETER_ERROR, false, true), one("setRect", q + ",\"rect\":{\"x\":1}}", 12));
        // A complete rect still fails on q, a MediaPlayerWrapper, with the generic error.
        assertEquals(r(13, UNKNOWN_ERROR, false, true), one("setRect", q + ",\"rect\":{\"x\":1,\"y\":1,\"width\":1,\"height\":1},\"windowSize\":{\"width\":1,\"height\":1}}", 13));

        assertEquals(r(18, NO_PLAYER, false, true), one("setRect", "{\"playerId\":\"z\"}", 18));
        // play and playAtStart before any successful load answer with the generic error.
        assertEquals(r(14, UNKNOWN_ERROR, false, true), one("play", q + "}", 14));
        assertEquals(r(15, UNKNOWN_ERROR, false, true), one("playAtStart", q + "}", 15));
        String gone = new File(Host.app().getFilesDir(), "gone.mp3").getAbsolutePath();
        // Makes the shadow MediaPlayer throw FileNotFoundException for this uri; the file is never
        // created on disk either.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.app(), Uri.fromFile(new File(gone))), new java.io.FileNotFoundException(gone));
        assertEquals(r(16, UNKNOWN_ERROR, false, true), one("load", q + ",\"src\":\"" + gone + "\"}", 16));
        assertEquals(r(17, UNKNOWN_ERROR, false, true), one("getMediaDuration", "{\"src\":\"" + gone + "\"}", 17));
    }
}
