/*
 * Binds an HttpServer on the loopback address (port 0 takes a free port, which url then reports)
 * and routes /upload to handle, which reads the whole body, has answer build the reply map and
 * sends it as JSON, with status 200 only when result is ok. answer decodes the body as ISO-8859-1
 * so that parse can split it on the boundary by plain string search. It takes com_id from the json
 * part first, then sorts the upFile parts into the study data named com_id.json and the
 * recordings. score adds every numeric "score" field at any depth of the study data.
 */
package stubs.upload;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the speaking study-data upload server (the uploadURL a speaking page hands to
 * SpeakingChildPlugin.uploadStudyData), on 127.0.0.1. It takes the multipart POST at /upload: "upFile"
 * parts (the recordings and the study data as &lt;com_id&gt;.json) and a "json" part with the upload
 * params. It answers {"result":"ok","file_format","subscript","total_score"} computed from what it
 * received: file_format the recordings' file extensions, subscript the recordings stored under
 * com_id ("com_id/name", comma separated), total_score the sum of the numeric "score" values in the
 * study data. Bad input gets {"result":"&lt;reason&gt;"} with status 400.
 * Run alone: java stubs.upload.UploadServer [port]
 */
public final class UploadServer {
    private final HttpServer server;

    private UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    public static UploadServer start(int port) throws IOException {
        return new UploadServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("upload server: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Object> reply = answer(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders("ok".equals(reply.get("result")) ? 200 : 400, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> answer(String method, String contentType, byte[] body) {
        Map<String, Object> reply = new LinkedHashMap<>();
        Matcher b = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!"POST".equals(method) || b == null || !contentType.startsWith("multipart/form-data") || !b.find()) {
            reply.put("result", "not a multipart POST");
            return reply;
        }
        List<Part> parts = parse(new String(body, StandardCharsets.ISO_8859_1), b.group(1));
        String comId = null;
        for (Part p : parts) {
            if ("json".equals(p.name)) {
                try {
                    JsonElement id = JsonParser.parseString(p.text()).getAsJsonObject().get("com_id");
                    if (id != null && !id.isJsonNull()) comId = id.getAsString();
                } catch (RuntimeException e) {
                    comId = null;
                }
            }
        }
        if (comId == null || comId.isEmpty()) {
            reply.put("result", "no com_id in json part");
            return reply;
        }
        JsonObject studyData = null;
        LinkedHashSet<String> formats = new LinkedHashSet<>();
        List<String> stored = new ArrayList<>();
        for (Part p : parts) {
            if (!"upFile".equals(p.name) || p.fileName == null) continue;
            if (p.fileName.equals(comId + ".json")) {
                try {
                    studyData = JsonParser.parseString(p.text()).getAsJsonObject();
                } catch (RuntimeException e) {
                    reply.put("result", "study data is not a JSON object");
                    return reply;
                }
            } else {
                int dot = p.fileName.lastIndexOf('.');
                formats.add(dot < 0 ? "" : p.fileName.substring(dot + 1).toLowerCase());
                stored.add(comId + "/" + p.fileName);
            }
        }
        if (studyData == null) {
            reply.put("result", "no study data " + comId + ".json");
            return reply;
        }
        if (stored.isEmpty()) {
            reply.put("result", "no recording");
            return reply;
        }
        reply.put("result", "ok");
        reply.put("file_format", String.join(",", formats));
        reply.put("subscript", String.join(",", stored));
        reply.put("total_score", score(studyData));
        return reply;
    }

    private static double score(JsonElement e) {
        double sum = 0;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (en.getKey().equals("score") && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) sum += v.getAsDouble();
                else sum += score(v);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) sum += score(v);
        }
        return sum;
    }

    /** One part of a multipart/form-data body; text held as ISO-8859-1 so bytes map one to one. */
    private static final class Part {
        String name;
        String fileName;
        String data;

        String text() {
            return new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }

    private static List<Part> parse(String body, String boundary) {
        List<Part> parts = new ArrayList<>();
        String delimiter = "--" + boundary;
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (body.startsWith("--", start)) break;
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            Part p = new Part();
            for (String line : body.substring(start, headersEnd).split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                if (n.find()) p.name = n.group(1);
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                if (f.find()) p.fileName = new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            p.data = body.substring(headersEnd + 4, next);
            parts.add(p);
            at = next + 2;
        }
        return parts;
    }
}
