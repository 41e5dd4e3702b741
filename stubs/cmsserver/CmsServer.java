// Stand-in for the museum's CMS server: a small HTTP server on loopback (JDK com.sun.net.httpserver)
// that serves, from a content folder, the path list and full paths per language and the media files.
// Sizes and timestamps are computed from the folder on every request.
//   content/<lang>.json  JSON array of paths; a media object there is {"uuid":..,"file":..}
//   content/media/<file> the media files
// Run (Gson on the class path): java -cp gson-2.10.1.jar stubs/cmsserver/CmsServer.java [contentDir] [port]
package cmsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class CmsServer {

    public static final String API_PREFIX = "/ncore/api/published/";
    public static final String MEDIA_PREFIX = "/media/";
    private static final Pattern LANG = Pattern.compile("[A-Za-z]{2,3}([-_][A-Za-z0-9]{1,8})?");
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final File contentDir;
    private HttpServer server;
    private ExecutorService executor;
    private int port = -1;

    public CmsServer(File contentDir) {
        this.contentDir = contentDir;
    }

    /** Starts on a free port; returns the base URL "http://127.0.0.1:PORT/ncore/api/published/". */
    public String start() {
        return start(0);
    }

    public synchronized String start(int wantedPort) {
        if (server != null) return getBaseUrl();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CmsServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return getBaseUrl();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + API_PREFIX;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", bytes("Not found"));
            } else if (path.startsWith(API_PREFIX)) {
                String[] parts = path.substring(API_PREFIX.length()).split("/", -1);
                File langFile = parts.length == 2 && LANG.matcher(parts[0]).matches()
                        ? new File(contentDir, parts[0] + ".json") : null;
                if (langFile == null || !langFile.isFile()) {
                    send(ex, 404, "text/plain", bytes("Not found"));
                } else if (parts[1].equals("path-list")) {
                    sendJson(ex, GSON.toJson(pathList(langFile)));
                } else if (parts[1].equals("path-full")) {
                    sendJson(ex, GSON.toJson(pathFull(langFile, null)));
                } else {
                    send(ex, 404, "text/plain", bytes("Not found"));
                }
            } else if (path.startsWith(MEDIA_PREFIX)) {
                String name = path.substring(MEDIA_PREFIX.length());
                File file = new File(new File(contentDir, "media"), name);
                if (!FILE_NAME.matcher(name).matches() || !file.isFile()) {
                    send(ex, 404, "text/plain", bytes("Not found"));
                } else {
                    send(ex, 200, contentType(name), Files.readAllBytes(file.toPath()));
                }
            } else {
                send(ex, 404, "text/plain", bytes("Not found"));
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("CmsServer: " + e);
            try {
                send(ex, 500, "text/plain", bytes("Server error: " + e));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    /**
     * {"lastUpdate", "paths":[{"id","uuid","tag","lastContentUpdate"}]}; lastUpdate is the time of
     * the language's last publication, the newest of langFile and the media it references.
     */
    JsonObject pathList(File langFile) throws IOException {
        List<Long> newest = new ArrayList<>();
        JsonArray paths = pathFull(langFile, newest);
        JsonArray entries = new JsonArray();
        long last = langFile.lastModified();
        for (int i = 0; i < paths.size(); i++) {
            JsonObject path = paths.get(i).getAsJsonObject();
            JsonObject entry = new JsonObject();
            for (String key : new String[] {"id", "uuid", "tag"}) entry.add(key, path.get(key));
            entry.addProperty("lastContentUpdate", iso(newest.get(i)));
            last = Math.max(last, newest.get(i));
            entries.add(entry);
        }
        JsonObject result = new JsonObject();
        result.addProperty("lastUpdate", iso(last));
        result.add("paths", entries);
        return result;
    }

    /**
     * The paths of langFile with each media object made {"uuid","url","size"}. When newest is
     * given, it receives for each path the newest mtime of langFile and the media it references.
     */
    JsonArray pathFull(File langFile, List<Long> newest) throws IOException {
        JsonElement root = JsonParser.parseString(new String(Files.readAllBytes(langFile.toPath()), StandardCharsets.UTF_8));
        if (!root.isJsonArray()) throw new IOException(langFile + ": not a JSON array");
        JsonArray paths = root.getAsJsonArray();
        for (int i = 0; i < paths.size(); i++) {
            long[] mtime = {langFile.lastModified()};
            paths.set(i, resolveMedia(paths.get(i), mtime));
            if (newest != null) newest.add(mtime[0]);
        }
        return paths;
    }

    private JsonElement resolveMedia(JsonElement node, long[] mtime) throws IOException {
        if (node.isJsonArray()) {
            JsonArray list = node.getAsJsonArray();
            for (int i = 0; i < list.size(); i++) list.set(i, resolveMedia(list.get(i), mtime));
        } else if (node.isJsonObject()) {
            JsonObject map = node.getAsJsonObject();
            JsonElement fileName = map.get("file");
            if (fileName != null && fileName.isJsonPrimitive() && map.has("uuid")) {
                String name = fileName.getAsString();
                File file = new File(new File(contentDir, "media"), name);
                if (!FILE_NAME.matcher(name).matches() || !file.isFile()) throw new IOException("Missing media " + name);
                mtime[0] = Math.max(mtime[0], file.lastModified());
                JsonObject media = new JsonObject();
                media.add("uuid", map.get("uuid"));
                media.addProperty("url", "http://127.0.0.1:" + port + MEDIA_PREFIX + name);
                media.addProperty("size", file.length());
                return media;
            }
            for (String key : new ArrayList<>(map.keySet())) map.add(key, resolveMedia(map.get(key), mtime));
        }
        return node;
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(json));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments in any order: a number is the port (default 0), anything else the content folder. */
    public static void main(String[] args) throws InterruptedException {
        File dir = new File("stubs/cmsserver/content");
        int port = 0;
        for (String arg : args) {
            if (arg.matches("\\d+")) port = Integer.parseInt(arg);
            else dir = new File(arg);
        }
        if (!dir.isDirectory()) {
            System.err.println("No content folder: " + dir.getAbsolutePath());
            System.exit(2);
        }
        CmsServer cms = new CmsServer(dir);
        System.out.println(cms.start(port));
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(cms::stop));
        Thread.currentThread().join();
    }
}
