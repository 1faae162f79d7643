/*
 * Robolectric tests that drive HttpPlugin's downloadFile and removeAllDownloadedFiles commands
 * from the root page of a launched activity against a local HttpServer. Replies are read back from
 * the scripts ScriptRecorder captured. setUp starts the server, launches the host and empties the
 * plugin's cacheDir. Each test sends commands with download, waits for each answer with reply, and
 * compares it with JSON built by path or an error constant. The hits counter and the files left in
 * cacheDir show whether a download reached the server and what was kept.
 */
package app.http.download;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16: HttpPlugin downloads from a server on this machine through the client MainActivity builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class HttpPluginTest {
    /**
     * Replies are compared as parsed JSON, so these must match in structure and values, not in
     * spacing.
     */
    private static final String NETWORK_ERROR = "[false,{\"code\":6,\"message\":\"Network Error\"}]";
    private static final String PARAMETER_ERROR = "[false,{\"code\":1,\"message\":\"Parameter Error\"}]";

    /**
     * Counts every request that reaches the server, failed ones included; tests use it to tell
     * cache hits from fresh downloads.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds /slow requests in the handler until a test counts it down, so a second caller can ask
     * while the first download is still open.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private PluginWebViewFragment root;
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor keeps a blocked /slow handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            try {
                // Every /slow request waits on the single-use latch; once counted down it never
                // blocks again.
                if (path.startsWith("/slow")) gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (path.startsWith("/empty")) {
                // A length of -1 tells HttpServer that no body follows, giving a 200 with nothing
                // to save.
                ex.sendResponseHeaders(200, -1);
            } else {
                // /cut declares 100 bytes but writes only the 5 of hello, so the client sees a
                // short body. Other paths declare exactly 5, and only /missing gets a 404.
                ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/cut") ? 100 : 5);
                ex.getResponseBody().write("hello".getBytes("UTF-8"));
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared before launch, so reply searches only this test's scripts.
        ScriptRecorder.scripts.clear();
        root = Host.root(Host.launch(new Intent().putExtra("url", "https://example.org/")));
        cacheDir = ((HttpPlugin) root.webBridge.findPlugin("HttpPlugin")).cacheDir;
        // Starts from an empty cache, since the listings and hit counts below assume no file left
        // by an earlier test.
        for (File f : cacheDir.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting so its thread can finish.
        gate.countDown();
        server.stop(0);
        Host.finish();
    }

    private void download(String id, String params) {
        Host.exec(root, "HttpPlugin", "downloadFile", params, id);
    }

    /** Waits for the reply to id and gives it as [success, result]. */
    private JsonElement reply(String id) {
        // Matches only replies whose last argument is true. Group 1 is the result and group 2 the
        // success flag, which the return reorders into [success, result].
        Pattern p = Pattern.compile("window\\.jsntif\\.callFromNative\\(" + id + ",(.*),(true|false),true\\);");
        Matcher[] m = new Matcher[1];
        Host.runUntil(() -> {
            synchronized (ScriptRecorder.scripts) {
                // A fresh matcher is stored rather than the one that matched, and a later matching
                // script replaces an earlier one.
                for (String s : ScriptRecorder.scripts) if (p.matcher(s).matches()) m[0] = p.matcher(s);
            }
            return m[0] != null;
        }, 5_000);
        // The matches call here is what runs the stored matcher; group below would throw without
        // it.
        assertTrue("reply to " + id + " in " + ScriptRecorder.scripts, m[0] != null && m[0].matches());
        return json("[" + m[0].group(2) + "," + m[0].group(1) + "]");
    }

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    private static JsonElement path(File f) {
        return json("[true,{\"localPath\":\"" + f.getAbsolutePath() + "\"}]");
    }

    private File local(String url, String name) throws Exception {
        // The name tests expect in cacheDir: the hex MD5 of the URL-encoded url, an underscore,
        // then the file name.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(URLEncoder.encode(url, "utf-8").getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b));
        return new File(cacheDir, hex + "_" + name);
    }

    @Test
    public void pageDownloadsAServedFileAndGetsItFromCacheAfterwards() throws Exception {
        String url = base + "/files/a.txt";
        download("1", "{\"remoteUrl\":\"" + url + "\"}");
        // Without expires, the file gets the __pg___ prefix in front of the usual cache name.
        File saved = new File(cacheDir, "__pg___" + local(url, "a.txt").getName());
        assertEquals(path(saved), reply("1"));
        assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));

        ScriptRecorder.scripts.clear();
        download("2", "{\"remoteUrl\":\"" + url + "\"}");
        assertEquals(path(saved), reply("2"));
        // One hit across two downloads shows that the second reply came from the saved file.
        assertEquals(1, hits.get());
    }

    @Test
    public void callersOfOneUrlShareOneDownloadAndAnExpiredFileIsFetchedAgain() throws Exception {
        String url = base + "/slow/b.bin";
        String params = "{\"remoteUrl\":\"" + url + "\",\"fileName\":\"x.bin\",\"expires\":60000}";
        download("3", params);
        download("4", params);
        // Both calls are made before the gate opens, so the second must join the running download
        // and hits stays at 1.
        gate.countDown();
        File saved = local(url, "x.bin");
        assertEquals(path(saved), reply("3"));
        assertEquals(path(saved), reply("4"));
        assertEquals(1, hits.get());

        // Backdating by 120 s passes the 60000 ms expires, so the next call fetches again and hits
        // rises to 2.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 120_000));
        download("5", params);
        assertEquals(path(saved), reply("5"));
        assertEquals(2, hits.get());
    }

    @Test
    public void pageEndRemovesOnlyPrefixedFilesAndRemoveAllEmptiesTheFolder() throws Exception {
        download("6", "{\"remoteUrl\":\"" + base + "/keep.txt\",\"expires\":60000}");
        download("7", "{\"remoteUrl\":\"" + base + "/drop.txt\"}");
        reply("6");
        reply("7");
        // The page's ready message deletes the prefixed file from call 7 but keeps the one from
        // call 6, which had expires.
        root.webBridge.callFromJavascript("jsntif://ready?callbackId=8");
        reply("8");
        assertEquals(Arrays.asList(local(base + "/keep.txt", "keep.txt").getName()), Arrays.asList(cacheDir.list()));

        Host.exec(root, "HttpPlugin", "removeAllDownloadedFiles", "{}", "9");
        assertEquals(json("[true,{}]"), reply("9"));
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void badParametersAndFailedDownloadsAreErrors() throws Exception {
        download("10", "{}");
        // Call 11 has a relative url and call 12 a fileName climbing out of the cache folder. Both
        // are refused like a missing remoteUrl.
        download("11", "{\"remoteUrl\":\"files/a.txt\"}");
        download("12", "{\"remoteUrl\":\"" + base + "/a.txt\",\"fileName\":\"/../../a.txt\"}");
        for (String id : new String[]{"10", "11", "12"}) assertEquals(id, json(PARAMETER_ERROR), reply(id));

        int closed;
        // Binding and then closing a socket yields a port nothing listens on, so call 16 cannot
        // connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        download("13", "{\"remoteUrl\":\"" + base + "/missing.txt\"}");
        download("14", "{\"remoteUrl\":\"" + base + "/empty.txt\"}");
        download("15", "{\"remoteUrl\":\"" + base + "/cut.txt\"}");
        download("16", "{\"remoteUrl\":\"http://127.0.0.1:" + closed + "/a.txt\"}");
        download("17", "{\"remoteUrl\":\"ftp://127.0.0.1/a.txt\"}");
        // A 404, an empty body, a short body, a refused connection and an ftp url all give the
        // same network error.
        for (String id : new String[]{"13", "14", "15", "16", "17"}) assertEquals(id, json(NETWORK_ERROR), reply(id));
        // No failed or partial download may remain in the cache.
        assertEquals(0, cacheDir.listFiles(f -> f.getName().matches(".*(missing|empty|cut).*")).length);
    }
}
