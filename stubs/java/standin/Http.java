/*
 * Accepts loopback connections on a daemon thread and serves each on its own daemon thread. It
 * reads exactly one request, passes it to the Handler, and writes the Reply with Connection:
 * close. Form, gunzip, multipart and token helpers are shared with the other classes in this
 * package.
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * A small HTTP/1.1 server on 127.0.0.1 (a thread per connection, one request per connection) and
 * the helpers the stand-ins share. com.sun.net.httpserver is not used because it rewrites header
 * names ("Content-location"), while the app looks up "Content-Location" in the JDK client's
 * case-sensitive header map.
 */
public final class Http {
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** A received request. Header names are lower case; a gzip body is already unpacked. */
    public record Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String text() {
            return new String(body, UTF_8);
        }
    }

    public record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(UTF_8), Map.of());
        }

        static Reply html(String page) {
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(UTF_8), Map.of());
        }

        static Reply error(int status, String message) {
            return json(status, new JSONObject(Map.of("error", message)));
        }
    }

    public record Part(String name, String filename, byte[] data) {
        public String text() {
            return new String(data, UTF_8);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final ServerSocket socket;
    private final Handler handler;

    Http(int port, Handler handler) throws IOException {
        this.handler = handler;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty())
                return;
            String[] start = line.split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0)
                    headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                    b.write(in.readNBytes(n));
                body = b.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            Reply reply;
            try {
                URI uri = URI.create(start[1]);
                // The body is unpacked whenever it starts with the gzip magic, whatever
                // Content-Encoding says, and that header is passed on unchanged; HTTP itself
                // signals compression only through Content-Encoding.
                reply = handler.handle(new Request(start[0], uri.getPath(), form(uri.getRawQuery()), headers, gunzip(body)));
            } catch (Exception e) {
                reply = Reply.error(500, String.valueOf(e));
            }
            write(out, reply);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage
        }
    }

    private static void write(OutputStream out, Reply r) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status()).append(' ').append(reason(r.status())).append("\r\n");
        r.headers().forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
        byte[] body = r.status() == 204 || r.body() == null ? new byte[0] : r.body();
        if (body.length > 0)
            h.append("Content-Type: ").append(r.contentType()).append("\r\n");
        if (r.status() != 204)
            h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(UTF_8));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 201 -> "Created";
            case 204 -> "No Content";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 409 -> "Conflict";
            // Codes that are not listed get the reason phrase "Status" rather than their standard
            // phrase, so a 500 goes out as "500 Status" instead of "500 Internal Server Error".
            default -> "Status";
        };
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            b.write(c);
        if (c == -1 && b.size() == 0)
            return null;
        String s = b.toString(ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Parses "a=1&b=2" (URL-encoded or not) into a map. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String pair : s.split("&")) {
            int e = pair.indexOf('=');
            String k = e < 0 ? pair : pair.substring(0, e);
            m.put(URLDecoder.decode(k, UTF_8), e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), UTF_8));
        }
        return m;
    }

    /** Unpacks data that starts with the gzip magic; other data is returned as is. */
    static byte[] gunzip(byte[] data) throws IOException {
        if (data.length < 2 || data[0] != (byte) 0x1f || data[1] != (byte) 0x8b)
            return data;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /**
     * Splits a multipart body. The boundary comes from a "boundary=" (or "msBoundary=") parameter,
     * else from the first body line.
     */
    static List<Part> multipart(String contentType, byte[] body) {
        String s = new String(body, ISO_8859_1);
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        String d = "--" + (m.find() ? m.group(1).trim() : s.substring(2, Math.max(2, s.indexOf("\r\n"))));
        List<Part> parts = new ArrayList<>();
        for (int i = s.indexOf(d); i >= 0 && !s.startsWith("--", i + d.length()); ) {
            int head = s.indexOf("\r\n", i) + 2, data = s.indexOf("\r\n\r\n", head - 2) + 4, end = s.indexOf("\r\n" + d, data);
            if (head < 2 || data < 4 || end < 0)
                break;
            String content = s.substring(data, end);
            String headers = s.substring(head, data);
            parts.add(new Part(param(headers, "name"), param(headers, "filename"), content.getBytes(ISO_8859_1)));
            i = end + 2;
        }
        return parts;
    }

    private static String param(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(ISO_8859_1), UTF_8) : null;
    }

    static String randomToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }
}
