/*
 * Stand-in for the site's server (the portal), which can't be had here; written from MainActivity's calls alone.
 *   GET  /pcadm/get-webview-url.php       {"webview_url": this server's page}
 *   POST /pcadm/timer/register_device.php checks the app's JSON and remembers which persistent_key holds a nickname
 *   GET  /go/images/nlogon.png            the dialog's logo, a placeholder (stubs/portal/nlogon.png)
 *   GET  any other path                   a plain page (the site, /pcadm/gbco.php)
 * Alone: java stubs/portal/PortalStub.java [port], then set the app's portal_url to http://127.0.0.1:port
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalStub {
    private static final DateTimeFormatter DOB =
            DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    private final HttpServer server;
    /** nickname (lower case) -> the persistent_key that registered it */
    private final Map<String, String> nicknames = new ConcurrentHashMap<>();

    public static PortalStub start(int port) throws IOException {
        return new PortalStub(port);
    }

    private PortalStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/pcadm/get-webview-url.php")) {
            send(ex, 200, "application/json", "{\"webview_url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/\"}");
        } else if (path.equals("/pcadm/timer/register_device.php") && ex.getRequestMethod().equals("POST")) {
            register(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (path.equals("/go/images/nlogon.png")) {
            send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/portal/nlogon.png")));
        } else {
            send(ex, 200, "text/html; charset=utf-8", "<!doctype html><title>Portal</title><h1>Portal</h1>");
        }
    }

    private void register(HttpExchange ex, String body) throws IOException {
        String key = field(body, "persistent_key"), nick = field(body, "nickname"), dob = field(body, "dob");
        if (key.isEmpty() || nick.isEmpty() || dob.isEmpty()) {
            refuse(ex, 400, "missing_fields");
        } else if (!nick.matches("[A-Za-z0-9_\\-.ğüşöçıİĞÜŞÖÇ]{1,100}")) {
            refuse(ex, 400, "invalid_nickname");
        } else if (!isPastDate(dob)) {
            refuse(ex, 422, "invalid_dob");
        } else {
            String holder = nicknames.putIfAbsent(nick.toLowerCase(Locale.ROOT), key);
            if (holder != null && !holder.equals(key)) refuse(ex, 409, "nickname_in_use");
            else send(ex, 200, "application/json", "{\"ok\":true}");
        }
    }

    private static boolean isPastDate(String dob) {
        try {
            return LocalDate.parse(dob, DOB).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A string member of a flat JSON object, unescaped; "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            esc.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return esc.appendTail(sb).toString().trim();
    }

    private static void refuse(HttpExchange ex, int code, String error) throws IOException {
        send(ex, code, "application/json", "{\"ok\":false,\"error\":\"" + error + "\"}");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Portal stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }
}
