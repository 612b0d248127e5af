/*
 * Stand-in for the Storyteller gateway, the game's server, which is not rebuilt here. It serves,
 * over HTTPS on localhost, only the calls that MainActivity makes, computed from its data folder:
 * accounts.json (name to password), stories/*.json (one story each) and media/ (asset bytes).
 * Tokens and progress live in memory. JSON comes from org.json, which android-all holds.
 *
 * Start: java -cp ANDROID_ALL_JAR stubs/gateway/GatewayStub.java [PORT] [DATA] [KEYSTORE]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayStub {
    private final File data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> progress = new ConcurrentHashMap<>();

    private GatewayStub(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "stubs/gateway/data"),
                new File(args.length > 2 ? args[2] : "stubs/gateway/localhost.jks"));
        System.out.println("Gateway stand-in on https://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpsServer start(int port, File data, File keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream input = new FileInputStream(keystore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        GatewayStub stub = new GatewayStub(data);
        server.createContext("/v1/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception error) {
                error.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String account = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        // A token that the stand-in did not give, or none where one is needed, is refused.
        if ((authorization != null || "progress".equals(path[2])) && account == null) {
            send(exchange, 401, error("Sign in again."));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(method) && "session".equals(path[2])) {
            JSONObject request = new JSONObject(body);
            String name = request.optString("name");
            JSONObject accounts = read(new File(data, "accounts.json"));
            if (!accounts.has(name) || !accounts.getString(name).equals(request.optString("password"))) {
                send(exchange, 401, error("Wrong name or password."));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, name);
            send(exchange, 200, new JSONObject().put("token", token).put("name", name));
        } else if ("GET".equals(method) && "catalogue".equals(path[2])) {
            JSONArray stories = new JSONArray();
            File[] files = new File(data, "stories").listFiles((folder, file) -> file.endsWith(".json"));
            Arrays.sort(files);
            for (File file : files) {
                JSONObject story = read(file);
                stories.put(new JSONObject().put("story_id", story.getString("story_id"))
                        .put("story_name", story.optString("story_name"))
                        .put("content_version", story.optInt("content_version", 1))
                        .put("adult", story.optBoolean("adult")));
            }
            send(exchange, 200, new JSONObject().put("stories", stories));
        } else if ("GET".equals(method) && "stories".equals(path[2]) && path.length == 5) {
            File file = new File(data, "stories/" + path[3].replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
            if (!file.isFile()) {
                send(exchange, 404, error("No such story."));
                return;
            }
            JSONObject story = read(file);
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/assets/";
            JSONObject assets = story.optJSONObject("assets");
            for (Iterator<String> names = assets == null ? new JSONObject().keys() : assets.keys(); names.hasNext(); ) {
                JSONObject asset = assets.getJSONObject(names.next());
                if (!asset.has("file")) continue;
                byte[] bytes = Files.readAllBytes(new File(data, "media/" + asset.getString("file")).toPath());
                asset.put("url", base + asset.getString("file")).put("size_bytes", bytes.length);
                if (!asset.has("sha256")) asset.put("sha256", sha256(bytes));
            }
            send(exchange, 200, new JSONObject().put("story_id", story.getString("story_id"))
                    .put("content_version", story.optInt("content_version", 1))
                    .put("story_name", story.optString("story_name")).put("story", story));
        } else if ("GET".equals(method) && "assets".equals(path[2])) {
            File file = new File(data, "media/" + path[3].replaceAll("[^A-Za-z0-9._-]", "_"));
            byte[] bytes = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Math.min(bytes.length, Integer.parseInt(range.replaceAll("^bytes=(\\d+)-.*$", "$1")));
            if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes, from, bytes.length - from);
            }
        } else if ("progress".equals(path[2]) && path.length == 4) {
            String key = account + "/" + path[3];
            JSONObject stored = progress.getOrDefault(key, new JSONObject().put("revision", 0));
            if ("PUT".equals(method)) {
                stored = new JSONObject(body).put("revision", stored.optLong("revision") + 1);
                progress.put(key, stored);
            }
            send(exchange, 200, stored);
        } else {
            send(exchange, 404, error("Not found."));
        }
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    private void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
