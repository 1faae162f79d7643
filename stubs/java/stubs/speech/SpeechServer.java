/*
 * Builds an in-memory PKCS12 store from the certificate file and the PEM key (armor lines
 * stripped, MIME Base64 decoded to PKCS8 DER), turns it into a TLS context, starts the server and
 * blocks until onStart releases the latch. Each text message is answered on its own connection by
 * answer, which parses the JSON, rebuilds the audio bytes, walks them with mp3Samples, and scores
 * the lowercased letter, digit and apostrophe words of the text against those of the reference.
 * Requests share no state beyond the connection counter.
 */
package stubs.speech;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the speech scoring server the app reaches at wss://rec.example:9550/ (SttClient;
 * stubs/hosts points rec.example at 127.0.0.1). A TLS WebSocket server on 127.0.0.1:9550 whose
 * certificate is the one the app ships as raw/crt_rec_20191108 (key in stubs/speech-server/). Each
 * text message is one request as RetryWebSocketClient sends it (the JSON of SttRequest: text,
 * refText, sessionId, audio as MP3 bytes, options); the answer is computed from it, in the form
 * ConnectionListener reads:
 * - a JSON EvaluationResult: words are the request text's words, each scored 100 when the
 *   reference (grade) text holds it and 0 when not; totalScore their mean; epdSampleCount and epd
 *   (ms) from the MP3 frames of the audio; wpm from the word count and that duration;
 * - or a "prefix:reason" message on bad input: req_set_command_fail: (not a request),
 *   init_voice_fail: (audio is not MP3), set_grade_fail: (no reference text).
 * Run alone: java stubs.speech.SpeechServer (from the project directory).
 */
public final class SpeechServer extends WebSocketServer {
    public static final int PORT = 9550;
    /** TCP connections accepted so far (one per request and attempt, also those failing TLS). */
    public final AtomicInteger connections = new AtomicInteger();
    /** Released by onStart, once the port listens. */
    private final CountDownLatch listening = new CountDownLatch(1);

    private SpeechServer(SSLContext tls) {
        super(new InetSocketAddress("127.0.0.1", PORT));
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    /** Starts the server with the shipped certificate and its key. */
    public static SpeechServer open() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        Certificate cert;
        try (InputStream in = new FileInputStream("src/main/res/raw/crt_rec_20191108.crt")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String pem = new String(Files.readAllBytes(Paths.get("stubs/speech-server/crt_rec_20191108.key")));
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        ks.setKeyEntry("rec", key, new char[0], new Certificate[]{cert});
        return open(ks, new char[0]);
    }

    /** Starts the server with the key entry of the given store; returns once it listens. */
    public static SpeechServer open(KeyStore ks, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SpeechServer server = new SpeechServer(tls);
        server.start();
        server.listening.await(10, TimeUnit.SECONDS);
        return server;
    }

    public void close() throws InterruptedException {
        stop(1000);
    }

    @Override
    protected boolean onConnect(SelectionKey key) {
        connections.incrementAndGet();
        return true;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(answer(message));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    static String answer(String message) {
        JsonObject req;
        try {
            req = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return "req_set_command_fail:not a request";
        }
        String text = string(req, "text");
        String ref = string(req, "refText");
        byte[] audio = new byte[0];
        if (req.get("audio") instanceof JsonArray) {
            JsonArray a = req.getAsJsonArray("audio");
            audio = new byte[a.size()];
            for (int i = 0; i < audio.length; i++) audio[i] = a.get(i).getAsByte();
        }
        long[] mp3 = mp3Samples(audio);
        if (mp3 == null) return "init_voice_fail:audio is not MP3";
        List<String> refWords = words(ref);
        if (refWords.isEmpty()) return "set_grade_fail:no reference text";

        List<String> words = words(text);
        int[] scores = new int[words.size()];
        int sum = 0;
        for (int i = 0; i < scores.length; i++) sum += scores[i] = refWords.contains(words.get(i)) ? 100 : 0;
        int total = scores.length == 0 ? 0 : sum / scores.length;
        int ms = (int) (mp3[0] * 1000 / mp3[1]);
        JsonObject opts = req.has("options") ? req.getAsJsonObject("options") : new JsonObject();

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("inputLevel", opts.has("level") ? opts.get("level").getAsInt() : 0);
        r.put("inputProfile", opts.has("mode") ? opts.get("mode").getAsInt() : 0);
        r.put("inputText", text);
        r.put("resultCount", 1);
        r.put("resultStrings", new String[]{text});
        r.put("resultScores", new int[]{total});
        r.put("scoreGrade", total >= 90 ? "A" : total >= 70 ? "B" : total >= 50 ? "C" : "D");
        r.put("totalScore", total);
        r.put("wordCount", words.size());
        r.put("words", words);
        r.put("wordScores", scores);
        r.put("epdSampleCount", mp3[0]);
        r.put("epd", ms);
        r.put("wpm", ms == 0 ? 0 : words.size() * 60000 / ms);
        return new Gson().toJson(r);
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static final int[] RATE = {44100, 48000, 32000};
    private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Walks the MPEG layer III frames: {samples, sample rate}, or null when there are none or the data is not frames. */
    static long[] mp3Samples(byte[] b) {
        long samples = 0;
        int rate = 0;
        int i = 0;
        while (i + 4 <= b.length) {
            int h1 = b[i + 1] & 0xFF, h2 = b[i + 2] & 0xFF;
            int version = (h1 >> 3) & 3, bitIndex = h2 >> 4, rateIndex = (h2 >> 2) & 3;
            if ((b[i] & 0xFF) != 0xFF || (h1 & 0xE0) != 0xE0 || version == 1 || ((h1 >> 1) & 3) != 1
                    || bitIndex == 0 || bitIndex == 15 || rateIndex == 3) return null;
            boolean v1 = version == 3;
            rate = RATE[rateIndex] >> (v1 ? 0 : version == 2 ? 1 : 2);
            int kbps = (v1 ? KBPS_V1 : KBPS_V2)[bitIndex];
            i += (v1 ? 144 : 72) * kbps * 1000 / rate + ((h2 >> 1) & 1);
            samples += v1 ? 1152 : 576;
        }
        return samples == 0 || i != b.length ? null : new long[]{samples, rate};
    }

    public static void main(String[] args) throws Exception {
        open();
        System.out.println("speech server on wss://127.0.0.1:" + PORT + "/");
    }
}
