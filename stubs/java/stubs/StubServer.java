/*
 * Stand-in, for the tests and the start command only, for the servers the app talks to: the update
 * feed, the usage stats, the study server, the audio hosts, the ESV passage API, the Digital Bible
 * Toolkit and the mail API behind the contact form. It answers each of their host names on this
 * machine (stubs/hosts maps them to 127.0.0.1) on ports 80 and 443, the latter with the
 * self-signed certificate in stubs/stubs.p12. Replies are computed from the request and the files
 * in stubs/data: verses.txt (one verse a line: book, chapter, verse, text), studies.txt (series,
 * study and passage of each study), version.xml (the update feed) and audio.wav (the recording
 * served for any passage or study that exists). Stats posts and mails are kept in memory. A test
 * can have audio replies break off halfway, as a dropped connection does (cutAudio).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** The form bodies posted to the stats server. */
    public final List<String> stats = Collections.synchronizedList(new ArrayList<String>());
    /** The JSON mails posted to the mail API. */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    /** When set, served as the update feed instead of version.xml. */
    public volatile String feed;
    /** When set, audio replies break off halfway, as a dropped connection does. */
    public volatile boolean cutAudio;

    private final File data;
    private final HttpServer http;
    private final HttpsServer https;

    private StubServer(File data) throws Exception {
        this.data = data;
        InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 80);
        http = HttpServer.create(loopback, 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "stubspass".toCharArray();
        try (FileInputStream in = new FileInputStream(new File(data.getParentFile(), "stubs.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** Starts the stand-in on the data folder stubs/data. */
    public static StubServer start(File data) throws Exception {
        return new StubServer(data);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object reply = answer(host, path, query, new String(body, StandardCharsets.UTF_8));
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[] && cutAudio) {
                byte[] audio = (byte[]) reply;
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(audio, 0, audio.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            } else if (reply instanceof byte[]) {
                send(exchange, 200, "audio/wav", (byte[]) reply);
            } else {
                String text = (String) reply;
                String type = text.startsWith("<?xml") ? "text/xml"
                        : text.startsWith("[") || text.startsWith("{") ? "application/json" : "text/html";
                send(exchange, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to a request: a String, the audio bytes, or null for "not found". */
    private Object answer(String host, String path, Map<String, String> query, String body) throws IOException {
        Matcher m;
        switch (host) {
            case "appserver.example":
                return path.equals("/dtbappver/") ? (feed != null ? feed : read("version.xml")) : null;
            case "stats.example":
                stats.add(body);
                return "ok";
            case "api.mail.example":
                mails.add(body);
                return "{\"sent\":true}";
            case "studies.calrovio.example":
                if ((m = match("/text/[^/]+/(\\d+)/(\\d+)", path)) != null) {
                    String passage = studyPassage(m.group(1), m.group(2));
                    return passage == null ? null : html(passage);
                }
                if ((m = match("/audio/[^/]+/(\\d+)/(\\d+)\\.mp3", path)) != null) {
                    return studyPassage(m.group(1), m.group(2)) == null ? null : audio();
                }
                return null;
            case "audio-studies.example":
            // Any bucket or key prefix is accepted as long as the file name matches a study.
            // Amazon S3, by contrast, serves only objects actually stored under that key.
            case "s3-eu-west-1.amazonaws.com":
                // file names as StudySegment gives them, e.g. 1s2-0-ar.mp3
                m = match(".*/(\\d+)s(\\d+)-\\d+-[A-Za-z_]+\\.mp3", path);
                return m != null && studyPassage(m.group(1), m.group(2)) != null ? audio() : null;
            // Requests are answered without checking the Authorization header. The real ESV API
            // refuses requests that lack an API token.
            case "api.esv.org":
                String q = query.getOrDefault("q", "");
                if (path.equals("/v3/passage/html/")) {
                    // The reply holds only query and passages, while the ESV API also returns
                    // fields such as canonical and passage_meta.
                    String html = html(q);
                    return html.isEmpty() ? null
                            : "{\"query\":" + quote(q) + ",\"passages\":[" + quote(html) + "]}";
                }
                return path.equals("/v3/passage/audio/") && !html(q).isEmpty() ? audio() : null;
            case "dbt.io":
                return dbt(path, query);
            case "fcbh.cloudfront.net":
                m = match("/audio/[^/]+/([^/]+)/(\\d+)\\.mp3", path);
                return m != null && !verses(m.group(1), m.group(2), 1, Integer.MAX_VALUE).isEmpty() ? audio() : null;
            default:
                return null;
        }
    }

    private Object dbt(String path, Map<String, String> query) throws IOException {
        String book = query.getOrDefault("book_id", "");
        String chapter = query.getOrDefault("chapter_id", "");
        if (path.equals("/text/verse")) {
            StringBuilder json = new StringBuilder("[");
            int start = Integer.parseInt(query.getOrDefault("verse_start", "1"));
            int end = Integer.parseInt(query.getOrDefault("verse_end", "0"));
            for (String[] verse : verses(book, chapter, start, end == 0 ? Integer.MAX_VALUE : end)) {
                json.append(json.length() > 1 ? "," : "").append("{\"book_id\":").append(quote(book))
                        .append(",\"chapter_id\":").append(quote(chapter)).append(",\"verse_id\":")
                        .append(quote(verse[2])).append(",\"verse_text\":").append(quote(verse[3])).append('}');
            }
            return json.append(']').toString();
        }
        if (path.equals("/audio/path") && !verses(book, chapter, 1, Integer.MAX_VALUE).isEmpty()) {
            return "[{\"book_id\":" + quote(book) + ",\"chapter_id\":" + quote(chapter) + ",\"path\":"
                    + quote(query.getOrDefault("dam_id", "") + "/" + book + "/" + chapter + ".mp3") + "}]";
        }
        return null;
    }

    /** The passage of a study in studies.txt, e.g. "John 3:1-3", or null. */
    private String studyPassage(String series, String study) throws IOException {
        for (String line : Files.readAllLines(new File(data, "studies.txt").toPath())) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[0].equals(series) && parts[1].equals(study)) {
                return parts[2];
            }
        }
        return null;
    }

    /** The verses of a passage such as "John 3:1-3" or "John 3" as HTML, or "" if it has none. */
    private String html(String passage) throws IOException {
        Matcher m = match("(.+) (\\d+)(?::(\\d+)(?:-(\\d+))?)?", passage.trim());
        if (m == null) {
            return "";
        }
        int start = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
        int end = m.group(4) != null ? Integer.parseInt(m.group(4)) : m.group(3) != null ? start : Integer.MAX_VALUE;
        StringBuilder html = new StringBuilder();
        for (String[] verse : verses(m.group(1), m.group(2), start, end)) {
            html.append("<p><sup>").append(verse[2]).append("</sup> ").append(escape(verse[3])).append("</p>");
        }
        return html.length() == 0 ? "" : "<h3>" + escape(passage) + "</h3>" + html;
    }

    /** The lines of verses.txt for the book and chapter, verses start to end: book, chapter, verse, text. */
    private List<String[]> verses(String book, String chapter, int start, int end) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "verses.txt").toPath())) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4 && parts[0].equalsIgnoreCase(book) && parts[1].equals(chapter)) {
                int verse = Integer.parseInt(parts[2]);
                if (verse >= start && verse <= end) {
                    result.add(parts);
                }
            }
        }
        return result;
    }

    private byte[] audio() throws IOException {
        return Files.readAllBytes(new File(data, "audio.wav").toPath());
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.matches() ? m : null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
