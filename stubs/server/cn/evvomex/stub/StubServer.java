/*
 * Stand-in for the app's back end (the hosts named in Cmd and the SOAP SMS service), which cannot be had here.
 * A small HTTP server on a loopback port: the app reaches it through the JVM's proxy setting, so the app's own
 * addresses stay as they are. Each area registers its calls by name (the last segment of the request path) and
 * keeps its data in memory, seeded from the files in stubs/server/data.
 */
package cn.evvomex.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    /** One call of the back end: the request in, a reply object out (turned into JSON unless it is a byte[]). */
    public interface Api {
        Object handle(Request request) throws Exception;
    }

    /** What a call is given: host, path, the query and form parameters, and the raw body. */
    public static class Request {
        public final String host;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public byte[] body = new byte[0];

        Request(URI uri) {
            host = uri.getHost() == null ? "" : uri.getHost();
            path = uri.getPath() == null ? "" : uri.getPath();
        }

        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public long getLong(String key) {
            try {
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int getInt(String key) {
            return (int) getLong(key);
        }

        /** The rows of a list that a paged call asks for: from row "startrow", at most "rowcount" of them. */
        public <T> List<T> rows(List<T> all) {
            int start = Math.min(getInt("startrow"), all.size());
            return new ArrayList<>(all.subList(start, Math.min(all.size(), start + getInt("rowcount"))));
        }
    }

    private final HttpServer http;
    private final Map<String, Api> routes = new HashMap<>();
    private final Gson gson = new Gson();
    /** The users, their sessions and their profiles, which every area asks about. */
    public UserApi users;
    /** The home page's data, which tests change (no ads, another version). */
    public HomeApi home;
    /** The app's own IM: packets, messages, chat images and voice. */
    public ImApi im;
    /** Group-file uploads and cloud files, which the tests look into. */
    public FileApi files;
    /** Orders, favourites, payments and the SMS service (what they store is read by the tests). */
    public OrderApi orders;
    /** Groups, their members and messages. */
    public GroupApi groups;

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        reset();
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Drops every area's data and seeds it again from the data files. */
    public synchronized void reset() {
        routes.clear();
        users = new UserApi(this);
        home = new HomeApi(this);
        im = new ImApi(this);
        new TrainingApi(this);
        files = new FileApi(this);
        orders = new OrderApi(this);
        groups = new GroupApi(this);
        new PolicyApi(this);
        notifyAll(); // wakes the long polls of the sessions just dropped
    }

    public synchronized void route(String name, Api api) {
        routes.put(name, api);
    }

    /** Reads a seed file of stubs/server/data as a list of string maps. */
    public static List<Map<String, String>> seed(String file) {
        Type type = new TypeToken<List<Map<String, String>>>() {
        }.getType();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/data", file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply of most calls: {"ret": ret} (a caller may add to it). */
    public static Map<String, String> ret(String ret) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("ret", ret);
        return reply;
    }

    /** A packet of the IM channel (namespace xns: XNS_IM or XNS_GROUP). */
    static Map<String, String> packet(String xns, String cmd, long from) {
        Map<String, String> packet = new LinkedHashMap<>();
        packet.put("xns", xns);
        packet.put("cmd", cmd);
        packet.put("from", String.valueOf(from));
        return packet;
    }

    /**
     * Stores a message sent under a new id and returns the MESSAGE_ACK for its sender, which carries the sender's
     * "ack" number (taken off the message) and the id.
     */
    static Map<String, String> ack(String xns, Map<String, String> message, String msgId) {
        String ack = message.remove("ack");
        message.put("msgid", msgId);
        Map<String, String> reply = packet(xns, "MESSAGE_ACK", 0);
        reply.put("ack", ack == null ? "0" : ack);
        reply.put("msgid", msgId);
        return reply;
    }

    /** A message as it is passed on or listed: without its voice data. */
    static Map<String, String> withoutData(Map<String, String> message) {
        Map<String, String> copy = new LinkedHashMap<>(message);
        copy.remove("data");
        return copy;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI());
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        request.body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        int status = 200;
        byte[] reply;
        try {
            Object result;
            synchronized (this) {
                Api api = routes.get(name);
                result = api == null ? null : api.handle(request);
            }
            if (result == null && name.matches("(?i).+\\.(png|jpe?g|gif|bmp)")) {
                reply = picture(request.path);
            } else if (result == null) {
                status = 404;
                reply = ("no such call: " + request.path).getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof byte[]) {
                reply = (byte[]) result;
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                reply = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The picture behind an image address: one solid colour a path, 64x64 PNG. */
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x404040 | (path.hashCode() & 0xBFBFBF)));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
