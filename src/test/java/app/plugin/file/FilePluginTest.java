/*
 * Reads files through FilePlugin's toByteArray and toBase64 commands as the root page would. Each
 * test writes a file into the app's files directory, sends its path under callback id 7, and
 * parses the single reply into a JSON array [success, result]. JsonElement comparison makes the
 * checks independent of key spacing. The tests cover the MIME type chosen from the extension, the
 * exact base64 form, and the errors for missing parameters or files.
 */
package app.plugin.file;

import android.content.Intent;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.webview.PluginWebViewFragment;
import testing.Host;
import testing.ScriptRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J15: FilePlugin reached by the root web view's page through jsntifAndroid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class FilePluginTest {
    private PluginWebViewFragment root;
    private File dir;

    @Before
    public void setUp() {
        ScriptRecorder.scripts.clear();
        root = Host.root(Host.launch(new Intent().putExtra("url", "https://example.org/")));
        // Test files go in the app's own files directory, whose absolute path is passed to the
        // plugin as localPath.
        dir = Host.app().getFilesDir();
    }

    /** The one reply as [success, result]. */
    private JsonElement call(String command, String params) {
        // Every call uses callback id 7, which is what the filter and the pattern below look for.
        List<String> replies = Host.exec(root, "FilePlugin", command, params, "7");
        // Keeps only scripts answering callback 7, so other scripts the page produces do not
        // count.
        replies.removeIf(s -> !s.startsWith("window.jsntif.callFromNative(7,"));
        assertEquals(replies.toString(), 1, replies.size());
        // Captures the result JSON and the success flag, and requires removeAfter true, since file
        // replies are one-shot.
        Matcher m = Pattern.compile("window\\.jsntif\\.callFromNative\\(7,(.*),(true|false),true\\);").matcher(replies.get(0));
        assertTrue(replies.get(0), m.matches());
        return reply(Boolean.parseBoolean(m.group(2)), m.group(1));
    }

    private static JsonElement reply(boolean success, String json) {
        // Wrapping both parts in one array lets a single equals check compare the success flag and
        // the result structurally.
        return JsonParser.parseString("[" + success + "," + json + "]");
    }

    private String file(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        // Returns an unclosed JSON object so that callers can append "}" or further fields such as
        // attachContentType.
        return "{\"localPath\":\"" + f.getAbsolutePath() + "\"";
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void pageReadsAFileAsBytesAndAsBase64DataUrl() throws Exception {
        String note = file("note.txt", "hi!!");
        // "hi!!" is the bytes 104,105,33,33, and the .txt extension gives text/plain.
        assertEquals(reply(true, "{\"data\":[104,105,33,33],\"mimeType\":\"text/plain\"}"),
                call("toByteArray", note + "}"));
        // With attachContentType the data becomes a data URL; the four bytes encode to "aGkhIQ",
        // with no "==" padding.
        assertEquals(reply(true, "{\"data\":\"data:text/plain;base64,aGkhIQ\",\"mimeType\":\"text/plain\"}"),
                call("toBase64", note + ",\"attachContentType\":true}"));
    }

    @Test
    public void base64WithoutContentTypeHasNoPaddingOrLineBreaks() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) text.append("abcd");
        // 82 bytes would need "==" padding and run past a 76-character MIME line, so matching an
        // unpadded single-line encoding shows neither is added; the upper-case .HTML still maps to
        // text/html.
        JsonElement reply = call("toBase64", file("Long.HTML", text.toString() + "zz") + "}");
        String expected = java.util.Base64.getEncoder().withoutPadding().encodeToString((text + "zz").getBytes("UTF-8"));
        assertEquals(reply(true, "{\"data\":\"" + expected + "\",\"mimeType\":\"text/html\"}"), reply);
    }

    @Test
    public void typeComesFromTheLastExtensionAndAnUnknownOneIsGeneric() throws Exception {
        // Only the part after the last dot counts, so note.v2.txt is text/plain.
        assertEquals(reply(true, "{\"data\":[104,105],\"mimeType\":\"text/plain\"}"),
                call("toByteArray", file("note.v2.txt", "hi") + "}"));
        // A name with no extension falls back to application/octet-stream.
        assertEquals(reply(true, "{\"data\":\"aGk\",\"mimeType\":\"application/octet-stream\"}"),
                call("toBase64", file("note", "hi") + "}"));
    }

    @Test
    public void missingParameterOrFileIsAnError() throws Exception {
        JsonElement parameterError = reply(false, "{\"code\":1,\"message\":\"Parameter Error\"}");
        JsonElement noFile = reply(false, "{\"code\":5,\"message\":\"File does not exists\"}");
        // An empty file is reported as missing (code 5), exactly like a path that does not exist.
        String empty = file("empty.txt", "");
        String missing = "{\"localPath\":\"" + new File(dir, "gone.txt").getAbsolutePath() + "\"}";
        for (String command : new String[]{"toByteArray", "toBase64"}) {
            assertEquals(command, parameterError, call(command, "{}"));
            assertEquals(command, noFile, call(command, missing));
            assertEquals(command, noFile, call(command, empty + "}"));
        }
    }
}
