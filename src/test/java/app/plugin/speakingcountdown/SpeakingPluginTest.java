/*
 * Exercises SpeakingPlugin on the root page and SpeakingChildPlugin on the speaking page that
 * initView opens over it. Calls go through Host.exec on a fragment, and replies are picked out of
 * the shared recorded scripts by callback id. Frames are sent with windowSize at half the web
 * view's real size (available through LaidOutWebView), so every page coordinate is expected
 * doubled on screen. Count-down and upload replies come from other threads, so await polls both
 * the main looper and real time. Upload and download tests run local HTTP servers on free loopback
 * ports.
 */
package app.plugin.speakingcountdown;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brabezo.april30.android.MainActivity;
import com.brabezo.april30.android.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.webview.PluginWebViewFragment;
import stubs.upload.UploadServer;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 SpeakingPlugin on the root page and J20 SpeakingChildPlugin on the speaking page it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaidOutWebView.class)
public class SpeakingPluginTest {
    /**
     * The rect is always 10,20 with size 100x50, and only windowSize is filled in by frame().
     */
    private static final String FRAME = "\"rect\":{\"x\":10,\"y\":20,\"width\":100,\"height\":50},\"windowSize\":{\"width\":%d,\"height\":%d}";
    /**
     * The %s fills com_id; an empty value makes initView fail with a parameter error.
     */
    private static final String STUDY = "\"studyParams\":{\"meta\":{},\"downloadURL\":\"d\",\"uploadURL\":\"u\",\"uploadParam\":{\"com_id\":\"%s\"},\"componentInfo\":{}}";

    private PluginWebViewFragment root;
    private UploadServer upload;

    @Before
    public void launch() {
        ScriptRecorder.scripts.clear();
        // Unlike the device and file tests, the URL is handed to Host.countryChosen and the launch
        // intent carries no extra.
        Host.countryChosen("https://example.org/");
        MainActivity activity = Host.launch(new Intent());
        root = Host.root(activity);
    }

    @After
    public void stop() {
        // Only the upload test starts this server, so it may be null here.
        if (upload != null) upload.stop();
        Host.finish();
    }

    /** The page's frame: its web view's size halved, so page coordinates double. */
    private String frame() {
        return frame(root);
    }

    private static String frame(PluginWebViewFragment page) {
        // For example, a 400x800 web view gives windowSize 200x400, a scale of 2, so the rect x 10
        // lands at 20 and width 100 becomes 200.
        return String.format(FRAME, page.getWebView().getWidth() / 2, page.getWebView().getHeight() / 2);
    }

    private SpeakingFragment open() {
        // The initView success reply carries an empty result and removes its callback.
        assertTrue(reply(Host.exec(root, "SpeakingPlugin", "initView", "{" + frame() + ",\"show\":true," + String.format(STUDY, "c1") + "}", "1"), "1")
                .endsWith("{},true,true);"));
        // Idling lets the fragment transaction that adds the speaking page commit before it is
        // searched for.
        Host.idle();
        SpeakingFragment speaking = find(SpeakingFragment.class);
        assertNotNull(speaking);
        return speaking;
    }

    private <T extends Fragment> T find(Class<T> cls) {
        // Returns the first added fragment of the class, or null, which the refusal tests rely on.
        for (Fragment f : root.requireActivity().getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    private static String reply(List<String> scripts, String id) {
        // Returns the first script for the callback id, or null when none was recorded.
        for (String s : scripts) if (s.startsWith("window.jsntif.callFromNative(" + id + ",")) return s;
        return null;
    }

    private static List<String> all(String prefix) {
        List<String> found = new ArrayList<>();
        // Background threads add to the shared list, so it is copied under its lock.
        synchronized (ScriptRecorder.scripts) {
            for (String s : ScriptRecorder.scripts) if (s.startsWith(prefix)) found.add(s);
        }
        return found;
    }

    /** Waits in real time too: the count down and the HTTP calls run on their own threads. */
    private static String await(String id) {
        // Up to 200 rounds of 50 ms on the looper plus 40 ms of sleep, roughly 18 seconds in all,
        // before giving up and returning null.
        for (int i = 0; i < 200 && reply(all(""), id) == null; i++) {
            Host.run(50);
            sleep(40);
        }
        return reply(all(""), id);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertError(int code, String reply) {
        // Matches a result object holding "code":N as its first or a later key, with success
        // false; for example code 1 accepts {"code":1,"message":"x"},false,true);.
        assertTrue(reply, reply != null && reply.matches(".*\\{(.*,)?\"code\":" + code + "[,}].*,false,(true|false)\\);"));
    }

    @Test
    public void initViewOverlaysTheSpeakingPageWhoseStateReachesTheParentPage() {
        Host.exec(root, "SpeakingPlugin", "setStateListener", "{}", "10");
        SpeakingFragment speaking = open();

        // The fragment's view sits in speakingWebViewContainer, whose parent is the box that is
        // positioned and sized.
        View container = (View) speaking.requireView().getParent().getParent();
        assertEquals(R.id.speakingWebViewContainer, ((View) speaking.requireView().getParent()).getId());
        assertSame(root.requireView().findViewById(R.id.contentContainer), container.getParent());
        // Rect 10,20 and width 100 appear doubled as 20,40 and 200, while the page's viewport
        // keeps the unscaled 100x50.
        assertEquals(20f, container.getX(), 0.5f);
        assertEquals(40f, container.getY(), 0.5f);
        assertEquals(200, container.getLayoutParams().width);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(speaking.getWebView()).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains("content=\"width=100,height=50\""));

        // The child page receives the study parameters given to initView, including com_id c1.
        assertTrue(reply(Host.exec(speaking, "SpeakingChildPlugin", "getStudyParams", "{}", "11"), "11").contains("\"com_id\":\"c1\""));
        List<String> out = Host.exec(speaking, "SpeakingChildPlugin", "notifyState", "{\"event\":\"recorded\",\"data\":\"a\"}", "12");
        assertEquals("window.jsntif.callFromNative(12,{},true,true);", reply(out, "12"));
        // notifyState answers its own callback and also forwards the same event to the parent's
        // listener 10, which stays registered.
        assertEquals("window.jsntif.callFromNative(10,{\"event\":\"recorded\",\"data\":\"a\"},true,false);", reply(out, "10"));

        assertEquals("window.jsntif.callFromNative(13,{},true,true);", reply(Host.exec(root, "SpeakingPlugin", "close", "{}", "13"), "13"));
        Host.idle();
        // close removes both the fragment and its container box.
        assertFalse(speaking.isAdded());
        assertNull(container.getParent());
    }

    @Test
    public void badParamsAndMissingViewAreRefused() {
        // Both an empty com_id and a missing rect are parameter errors, and no speaking page is
        // created.
        String noComId = "{" + frame() + "," + String.format(STUDY, "") + "}";
        String noRect = "{\"windowSize\":{\"width\":1,\"height\":1}," + String.format(STUDY, "c1") + "}";
        assertError(1, reply(Host.exec(root, "SpeakingPlugin", "initView", noComId, "20"), "20"));
        assertError(1, reply(Host.exec(root, "SpeakingPlugin", "initView", noRect, "21"), "21"));
        assertNull(find(SpeakingFragment.class));
        // With no speaking page open, these commands fail with -1 even when their parameters are
        // complete.
        for (String command : new String[]{"uploadStudyData", "notifyEvent", "setRect"}) {
            assertError(-1, reply(Host.exec(root, "SpeakingPlugin", command, "{\"event\":\"e\"," + frame() + "}", "22"), "22"));
            ScriptRecorder.scripts.clear();
        }
        // A missing show value is a parameter error here, checked before any page needs to exist.
        assertError(1, reply(Host.exec(root, "SpeakingPlugin", "setViewVisibility", "{}", "23"), "23"));

        SpeakingFragment speaking = open();
        // Once the page is open, missing required keys give parameter errors on both the parent
        // and the child plugin.
        assertError(1, reply(Host.exec(root, "SpeakingPlugin", "notifyEvent", "{\"data\":{}}", "24"), "24"));
        assertError(1, reply(Host.exec(speaking, "SpeakingChildPlugin", "notifyState", "{}", "25"), "25"));
        assertError(1, reply(Host.exec(speaking, "SpeakingChildPlugin", "startCountDown", "{}", "26"), "26"));
        assertError(1, reply(Host.exec(speaking, "SpeakingChildPlugin", "uploadStudyData", "{\"studyData\":{}}", "27"), "27"));
        assertError(1, reply(Host.exec(speaking, "SpeakingChildPlugin", "initCountDownView", "{}", "28"), "28"));
    }

    @Test
    public void parentCommandsReachTheSpeakingPageAndMoveItsFrame() {
        SpeakingFragment speaking = open();
        View container = (View) speaking.requireView().getParent().getParent();
        Host.exec(speaking, "SpeakingChildPlugin", "setStateListener", "{}", "30");

        String prefix = "window.jsntif.callFromNative(30,";
        // Each parent command reaches child listener 30 as one event, in the order sent, and the
        // listener is kept.
        Host.exec(root, "SpeakingPlugin", "notifyEvent", "{\"event\":\"pause\",\"data\":{\"a\":\"b\"}}", "31");
        Host.exec(root, "SpeakingPlugin", "uploadStudyData", "{\"x\":\"y\"}", "32");
        Host.exec(root, "SpeakingPlugin", "setViewVisibility", "{\"show\":false}", "33");
        List<String> events = all(prefix);
        assertEquals(3, events.size());
        assertEquals(prefix + "{\"event\":\"pause\",\"data\":{\"a\":\"b\"}},true,false);", events.get(0));
        assertEquals(prefix + "{\"event\":\"uploadStudyData\",\"data\":{\"x\":\"y\"}},true,false);", events.get(1));
        assertEquals(prefix + "{\"event\":\"onVisibilityChange\",\"data\":false},true,false);", events.get(2));
        // Hiding the page also disables its container box.
        assertFalse(container.isEnabled());

        // Drops the size from the frame and moves the rect to 30,40, which at scale 2 places the
        // box at 60,80.
        String position = frame().replace(",\"width\":100,\"height\":50", "").replace("10,\"y\":20", "30,\"y\":40");
        assertTrue(reply(Host.exec(root, "SpeakingPlugin", "setPosition", "{" + position + "}", "34"), "34").endsWith("{},true,true);"));
        assertEquals(60f, container.getX(), 0.5f);
        // These values show that setPosition keeps the size: viewFrame still ends at 200 and
        // webFrame at the page's 50.
        assertEquals(80, speaking.viewFrame.top);
        assertEquals(200, speaking.viewFrame.right);
        assertEquals(50, speaking.webFrame.bottom);
        // Widening the rect to 150 gives 300 on screen while webFrame keeps the page value 150.
        assertTrue(reply(Host.exec(root, "SpeakingPlugin", "setRect", "{" + frame().replaceFirst("100", "150") + "}", "35"), "35").endsWith("{},true,true);"));
        assertEquals(300, speaking.viewFrame.right);
        assertEquals(300, container.getLayoutParams().width);
        assertEquals(150, speaking.webFrame.right);
    }

    @Test
    public void countDownViewTicksEachSecondAndCompletesOnce() throws InterruptedException {
        SpeakingFragment speaking = open();
        // The count-down view is framed against the speaking page's own web view, using the same
        // doubling.
        assertTrue(reply(Host.exec(speaking, "SpeakingChildPlugin", "initCountDownView", "{" + frame(speaking) + ",\"show\":true}", "40"), "40").endsWith("{},true,true);"));
        Host.idle();
        AssetWebFragment counter = find(AssetWebFragment.class);
        assertEquals(R.id.speakingCountDownWebViewContainer, ((View) counter.requireView().getParent()).getId());
        String page = shadowOf(counter.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("content=\"width=100,height=50\"") && page.contains("function setCount("));

        Host.exec(speaking, "SpeakingChildPlugin", "setCountDownCompleteListener", "{}", "41");
        // A 2000 ms count-down shows '2', then '1', then a cleared count, and fires the complete
        // listener exactly once.
        Host.exec(speaking, "SpeakingChildPlugin", "startCountDown", "{\"duration\":2000}", "42");
        assertEquals("window.jsntif.callFromNative(41,{},true,false);", await("41"));
        Host.run(400);
        assertEquals(List.of("setCount('2')", "setCount('1')", "setCount()"), all("setCount"));
        assertEquals(1, all("window.jsntif.callFromNative(41,").size());

        // A cancelled 5000 ms run shows only '5' and then clears; after 1.2 seconds of real time
        // no further tick has arrived and no second completion was sent.
        Host.exec(speaking, "SpeakingChildPlugin", "startCountDown", "{\"duration\":5000}", "43");
        Host.exec(speaking, "SpeakingChildPlugin", "cancelCountDown", "{}", "44");
        Host.run(200);
        sleep(1200);
        Host.run(200);
        assertEquals(List.of("setCount('2')", "setCount('1')", "setCount()", "setCount('5')", "setCount()"), all("setCount"));
        assertEquals(1, all("window.jsntif.callFromNative(41,").size());

        String moved = frame(speaking).replaceFirst("100", "150");
        assertTrue(reply(Host.exec(speaking, "SpeakingChildPlugin", "setCountDownViewRect", "{" + moved + "}", "45"), "45").endsWith("{},true,true);"));
        assertEquals(150, counter.webFrame.right);
        // As with the speaking page, the sized box is the grandparent of the fragment's view.
        ViewGroup box = (ViewGroup) counter.requireView().getParent().getParent();
        assertEquals(300, box.getLayoutParams().width);
        Host.exec(speaking, "SpeakingChildPlugin", "setCountDownViewVisibility", "{\"show\":false}", "46");
        assertFalse(box.isEnabled());
        // A page's bridge calls arrive on the WebView's own thread, not the main one.
        Thread bridge = new Thread(() -> speaking.webBridge.callFromJavascript("jsntif://exec?pluginId=SpeakingChildPlugin&command=closeCountDownView&params=%7B%7D&callbackId=47"));
        bridge.start();
        // Joining makes sure the call has been made before its reply is awaited.
        bridge.join();
        assertEquals("window.jsntif.callFromNative(47,{},true,true);", await("47"));
        assertFalse(counter.isAdded());
        assertNull(box.getParent());
        // Once the count-down view is closed, moving it fails with -1.
        assertError(-1, reply(Host.exec(speaking, "SpeakingChildPlugin", "setCountDownViewRect", "{" + moved + "}", "48"), "48"));
    }

    @Test
    public void studyDataUploadIsAnsweredFromWhatTheServerReceived() throws Exception {
        // Port 0 lets the system pick a free port, which upload.url() then reports.
        upload = UploadServer.start(0);
        SpeakingFragment speaking = open();
        File recording = new File(speaking.requireContext().getFilesDir(), "answer.mp3");
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        String local = "[{\"fileName\":\"answer.mp3\",\"mimeType\":\"audio/mpeg\",\"localPath\":\"" + recording + "\"}]";
        // The scores 3 and 4.5 sum to the total_score of 7.5 expected below.
        String study = "\"studyData\":{\"items\":[{\"score\":3},{\"score\":4.5}]},\"uploadParams\":{\"com_id\":\"c1\"}";

        Host.exec(speaking, "SpeakingChildPlugin", "uploadStudyData", "{" + study + ",\"localItems\":" + local + ",\"url\":\"" + upload.url() + "\"}", "50");
        // The reply reports the file format from the name and a subscript of com_id/fileName, here
        // c1/answer.mp3, with removeAfter false.
        assertEquals("window.jsntif.callFromNative(50,{\"file_format\":\"mp3\",\"subscript\":\"c1/answer.mp3\",\"total_score\":7.5},true,false);", await("50"));

        Host.exec(speaking, "SpeakingChildPlugin", "uploadStudyData", "{" + study + ",\"url\":\"" + upload.url() + "\"}", "51");
        // Without localItems the upload is refused with code 9.
        assertEquals("window.jsntif.callFromNative(51,{\"code\":9,\"message\":\"no recording\"},false,false);", await("51"));

        // Posting to a path other than /upload yields error code 8.
        Host.exec(speaking, "SpeakingChildPlugin", "uploadStudyData", "{" + study + ",\"url\":\"" + upload.url().replace("/upload", "/") + "\"}", "52");
        assertError(8, await("52"));

        int closed;
        // The socket is closed as soon as the port is read, so nothing listens there and the
        // upload fails to connect with code 6.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        Host.exec(speaking, "SpeakingChildPlugin", "uploadStudyData", "{" + study + ",\"url\":\"http://127.0.0.1:" + closed + "/upload\"}", "53");
        assertError(6, await("53"));
    }

    @Test
    public void downloadFileIsHandedToHttpPlugin() throws Exception {
        // Serves exactly four bytes, so the downloaded file's length shows the whole body was
        // saved.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/q.mp3", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write(new byte[]{9, 8, 7, 6});
            x.close();
        });
        files.start();
        try {
            SpeakingFragment speaking = open();
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/q.mp3";
            Host.exec(speaking, "SpeakingChildPlugin", "downloadFile", "{\"url\":\"" + url + "\",\"fileName\":\"q.mp3\"}", "60");
            String r = await("60");
            assertTrue(r, r.contains("\"localPath\":") && r.endsWith(",true,true);"));
            // The local path is taken from the success reply and must name the saved file.
            String path = r.replaceAll(".*\"localPath\":\"([^\"]+)\".*", "$1");
            assertEquals(4, new File(path).length());
        } finally {
            files.stop(0);
        }
    }
}
