/*
 * Stand-in for the app's own backend (settings, drama lists, device-token registration, drama
 * images) and for the video API the screens call (playlist items, video details, related videos,
 * search, suggestions, thumbnails, player page), neither of which can be had here. Every reply is
 * computed from the request and from the data file, which is read again on each request so that a
 * run can change it. One HTTP port serves it all.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {

    private static final String[] THUMB_NAMES = {"default", "medium", "high", "standard", "maxres"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataFile;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts serving dataFile on the given port of the loopback address (http://localhost:port). */
    public static StubServer start(int port, File dataFile) throws IOException {
        StubServer stub = new StubServer(port, dataFile);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request so far, oldest first: method, path with query, and the form's "name" value if sent. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The device tokens registered so far, oldest first. */
    public List<String> tokens() {
        synchronized (tokens) {
            return new ArrayList<>(tokens);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File data = new File(args.length > 1 ? args[1] : "stubs/data.json");
        start(port, data);
        System.out.println("stub server on http://localhost:" + port + "/ serving " + data.getAbsolutePath());
        // The HTTP dispatcher thread keeps the process alive until it is killed.
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> params = parseForm(rawQuery);
            try (InputStream in = ex.getRequestBody()) {
                byte[] body = readAll(in);
                if (body.length > 0) {
                    params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
            }
            String name = params.get("name");
            requests.add(ex.getRequestMethod() + " " + path + (rawQuery != null ? "?" + rawQuery : "")
                    + (name != null ? " " + name : ""));

            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort());

            // A body that the data file's "raw" sets for this path is served as it stands.
            JSONObject raw = data.optJSONObject("raw");
            if (raw != null && raw.has(path)) {
                send(ex, 200, "application/json", raw.getString(path));
            } else if (path.equals("/api/version")) {
                String text = payloadText(data, name);
                send(ex, 200, "text/plain", text == null ? "-1" : Integer.toHexString(text.hashCode()));
            } else if (path.equals("/api/payload")) {
                String text = payloadText(data, name);
                send(ex, 200, "application/json", text == null ? "" : text);
            } else if (path.equals("/push/register")) {
                String token = params.get("token");
                if (token != null && token.length() > 0) {
                    tokens.add(token);
                    send(ex, 200, "text/plain", "1");
                } else {
                    send(ex, 200, "text/plain", "0");
                }
            } else if (path.startsWith("/api/images/")) {
                String image = URLDecoder.decode(path.substring("/api/images/".length()), "UTF-8");
                if (dramaImages(data).contains(image)) {
                    sendPng(ex, image);
                } else {
                    send(ex, 404, "text/plain", "no such image");
                }
            } else if (path.startsWith("/vi/")) {
                String rest = path.substring("/vi/".length());
                String id = rest.indexOf('/') >= 0 ? rest.substring(0, rest.indexOf('/')) : rest;
                if (data.getJSONObject("videos").has(id)) {
                    sendPng(ex, id);
                } else {
                    send(ex, 404, "text/plain", "no such video");
                }
            } else if (path.startsWith("/v3/")) {
                videoApi(ex, path.substring("/v3/".length()), params, data, base);
            } else if (path.equals("/suggest")) {
                send(ex, 200, "application/json", suggestions(data, params.get("q")).toString());
            } else if (path.startsWith("/embed/") || path.equals("/watch")) {
                String id = path.equals("/watch") ? params.get("v") : path.substring("/embed/".length());
                JSONObject video = data.getJSONObject("videos").optJSONObject(id == null ? "" : id);
                if (video != null) {
                    send(ex, 200, "text/html", "<html><body><p>" + video.getString("title") + "</p></body></html>");
                } else {
                    send(ex, 404, "text/html", "<html><body><p>no such video</p></body></html>");
                }
            } else if (path.equals("/")) {
                send(ex, 200, "text/html", "<html><body></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The named payload as JSON text, or null when the data file has no payload of that name. */
    private static String payloadText(JSONObject data, String name) throws Exception {
        Object payload = name == null ? null : data.getJSONObject("payloads").opt(name);
        return payload == null ? null : payload.toString();
    }

    private static Set<String> dramaImages(JSONObject data) throws Exception {
        Set<String> images = new LinkedHashSet<>();
        for (JSONObject drama : dramas(data)) {
            images.add(drama.optString("image"));
        }
        return images;
    }

    private static List<JSONObject> dramas(JSONObject data) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject payloads = data.getJSONObject("payloads");
        for (Iterator<String> it = payloads.keys(); it.hasNext(); ) {
            JSONArray array = payloads.optJSONArray(it.next());
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private void videoApi(HttpExchange ex, String call, Map<String, String> params, JSONObject data, String base)
            throws Exception {
        JSONObject details = data.getJSONObject("payloads").optJSONObject("details");
        String key = details == null ? null : details.optString("api_key", null);
        // Only the key is checked. The real Data API also requires a part parameter, which this
        // stub ignores, along with every other filter it is not written to read.
        if (key == null || !key.equals(params.get("key"))) {
            sendError(ex, 403, "API key not valid. Please pass a valid API key.");
            return;
        }
        JSONObject videos = data.getJSONObject("videos");
        if (call.equals("videos")) {
            JSONArray items = new JSONArray();
            String id = params.get("id");
            JSONObject video = videos.optJSONObject(id == null ? "" : id);
            if (video != null) {
                JSONObject statistics = new JSONObject().put("viewCount", String.valueOf(video.getLong("views")));
                if (video.has("likes")) statistics.put("likeCount", String.valueOf(video.getLong("likes")));
                if (video.has("dislikes")) statistics.put("dislikeCount", String.valueOf(video.getLong("dislikes")));
                items.put(new JSONObject().put("id", id).put("snippet", snippet(base, id, video))
                        .put("statistics", statistics));
            }
            send(ex, 200, "application/json", new JSONObject().put("items", items).toString());
            return;
        }
        List<String> ids = new ArrayList<>();
        if (call.equals("playlistItems")) {
            JSONArray playlist = data.getJSONObject("playlists").optJSONArray(String.valueOf(params.get("playlistId")));
            if (playlist == null) {
                sendError(ex, 404, "The playlist identified with the request's playlistId parameter cannot be found.");
                return;
            }
            for (int i = 0; i < playlist.length(); i++) {
                ids.add(playlist.getString(i));
            }
        } else if (call.equals("search")) {
            String related = params.get("relatedToVideoId");
            String q = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT) : "";
            for (Iterator<String> it = videos.keys(); it.hasNext(); ) {
                String id = it.next();
                if (related != null) {
                    // Related: every other video, but only for a video that exists.
                    if (videos.has(related) && !id.equals(related)) ids.add(id);
                } else if (videos.getJSONObject(id).getString("title").toLowerCase(Locale.ROOT).contains(q)) {
                    ids.add(id);
                }
            }
        } else {
            sendError(ex, 404, "Not found");
            return;
        }

        int size = 5;
        int offset = 0;
        try {
            if (params.containsKey("maxResults")) size = Math.max(1, Math.min(50, Integer.parseInt(params.get("maxResults"))));
            String token = params.get("pageToken");
            if (token != null && token.length() > 0) {
                if (!token.startsWith("P")) throw new NumberFormatException(token);
                offset = Integer.parseInt(token.substring(1));
            }
        } catch (NumberFormatException e) {
            sendError(ex, 400, "Invalid value: " + e.getMessage());
            return;
        }
        JSONObject reply = new JSONObject();
        int end = Math.min(ids.size(), offset + size);
        // Page tokens here are "P" plus the offset of the next item, for example "P5" after a
        // first page of five, whereas real Data API tokens are opaque strings. Any token that does
        // not start with "P" gets a 400 here.
        if (end < ids.size()) reply.put("nextPageToken", "P" + end);
        JSONArray items = new JSONArray();
        for (int i = offset; i < end; i++) {
            String id = ids.get(i);
            JSONObject video = videos.getJSONObject(id);
            JSONObject snippet = snippet(base, id, video);
            if (call.equals("playlistItems")) {
                snippet.put("resourceId", new JSONObject().put("videoId", id));
                items.put(new JSONObject().put("snippet", snippet));
            } else {
                items.put(new JSONObject().put("id", new JSONObject().put("videoId", id)).put("snippet", snippet));
            }
        }
        reply.put("items", items);
        send(ex, 200, "application/json", reply.toString());
    }

    private static JSONObject snippet(String base, String id, JSONObject video) throws Exception {
        JSONObject thumbnails = new JSONObject();
        int count = Math.min(THUMB_NAMES.length, video.optInt("thumbs", 3));
        for (int i = 0; i < count; i++) {
            // Thumbnails are PNGs served by this server, while real ones are JPEG files.
            thumbnails.put(THUMB_NAMES[i], new JSONObject().put("url", base + "/vi/" + id + "/" + THUMB_NAMES[i] + ".png"));
        }
        // The snippet carries the data file's kind, a field the real API's snippet does not have.
        // Replies here also lack the real ones' kind, etag and pageInfo fields.
        return new JSONObject().put("title", video.getString("title"))
                .put("publishedAt", video.getString("publishedAt"))
                .put("thumbnails", thumbnails)
                .put("kind", video.getString("kind"));
    }

    /** Up to five drama and video titles containing text, ignoring case. */
    private static JSONArray suggestions(JSONObject data, String text) throws Exception {
        JSONArray reply = new JSONArray();
        if (text == null || text.trim().length() == 0) return reply;
        String needle = text.trim().toLowerCase(Locale.ROOT);
        Set<String> titles = new LinkedHashSet<>();
        for (JSONObject drama : dramas(data)) {
            titles.add(drama.optString("title"));
        }
        JSONObject videos = data.getJSONObject("videos");
        for (Iterator<String> it = videos.keys(); it.hasNext(); ) {
            titles.add(videos.getJSONObject(it.next()).optString("title"));
        }
        for (String title : titles) {
            if (reply.length() < 5 && title.toLowerCase(Locale.ROOT).contains(needle)) reply.put(title);
        }
        return reply;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange ex, int code, String message) throws Exception {
        // The error body has only code and message; real Data API errors also carry an errors
        // array.
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        send(ex, code, "application/json", new JSONObject().put("error", error).toString());
    }

    /** A small solid PNG whose colour follows the name. */
    private static void sendPng(HttpExchange ex, String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        sendBytes(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        sendBytes(ex, code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
