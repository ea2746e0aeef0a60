/*
 * Stand-in for the app's server app-host.example, which can't be had here. It serves the files of
 * stubs/data with a real Last-Modified to a JVM that uses it as its HTTP proxy (useAsProxy), so
 * the app keeps its URLs. channels.txt goes out with each link list encoded as StartPlayer's
 * base64SoleDecode expects; programme.txt times are minutes from the serving day's midnight and go
 * out as unix seconds; any *.ts under /streams/ is a generated media stream; a missing file is a
 * dead link (404).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppHostServer implements HttpHandler {

    private static final String SYMBOLS = "!@#$'^&*()-_~.,<>:\";[]{}";
    private static final String LETTERS = "abcdefghijmnopqrstuvwxyz";

    private final File data;
    private final HttpServer server;

    public AppHostServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Sends this JVM's http:// traffic to the stand-in; localhost is not proxied. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(data, path);
        long lastModified = file.lastModified();
        byte[] body;
        if (path.startsWith("/streams/") && path.endsWith(".ts")) {
            body = media(path);
        } else if (!file.isFile()) {
            body = null;
        } else if (path.equals("/v1.3/channels.txt")) {
            body = channels(file);
        } else if (path.equals("/v1.3/programme.txt")) {
            LocalDateTime midnight = LocalDate.now().atStartOfDay();
            body = programme(file, midnight);
            lastModified = Math.max(lastModified, seconds(midnight) * 1000);
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (lastModified > 0) {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(lastModified)));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        exchange.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    // lines cid|name|category|icon|link|link...: the links go out as one encoded field
    private static byte[] channels(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] s = line.split("\\|", 5);
            if (s.length < 5) continue;
            sb.append(s[0]).append('|').append(s[1]).append('|').append(s[2]).append('|').append(s[3])
                    .append('|').append(encodeLinks(s[4])).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Base64, each of 24 lowercase letters swapped for its symbol, then Base64 again. */
    public static String encodeLinks(String links) {
        String once = Base64.getEncoder().encodeToString(links.getBytes(StandardCharsets.UTF_8));
        StringBuilder swapped = new StringBuilder();
        for (char c : once.toCharArray()) {
            int i = LETTERS.indexOf(c);
            swapped.append(i < 0 ? c : SYMBOLS.charAt(i));
        }
        return Base64.getEncoder().encodeToString(swapped.toString().getBytes(StandardCharsets.UTF_8));
    }

    // lines cid|startMinute|stopMinute|title, minutes from midnight of the serving day
    private static byte[] programme(File file, LocalDateTime midnight) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] s = line.split("\\|", 4);
            if (s.length < 4) continue;
            sb.append(s[0]).append('|').append(seconds(midnight.plusMinutes(Long.parseLong(s[1])))).append('|')
                    .append(seconds(midnight.plusMinutes(Long.parseLong(s[2])))).append('|').append(s[3]).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // wall-clock time of this machine's zone as unix seconds
    private static long seconds(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** A media stream: 400 MPEG-TS sized packets, each a sync byte and a line with its number and path. */
    public static byte[] media(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 400; i++) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            byte[] text = String.format(" packet %05d of %s\n", i, path).getBytes(StandardCharsets.UTF_8);
            for (int j = 1; j < packet.length; j++) packet[j] = text[(j - 1) % text.length];
            out.write(packet, 0, packet.length);
        }
        return out.toByteArray();
    }
}
