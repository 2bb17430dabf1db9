/*
 * Every request goes through handle. Picture paths are served from the pictures folder, a signed
 * POST to accounts/login creates a session and sets its cookies, and friendship paths need a
 * sessionid cookie known to this instance. Following pages and unfollows share the following map,
 * and the methods that touch it are synchronized on the server, so tests can edit follows while
 * requests run. Page cursors here are plain list offsets sent as next_max_id, three users per
 * page, so alice's 14 follows take five pages.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ipa.instagram.SignUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the photo-sharing service's private API, which can't be had here. It serves,
 * under /api/v1/, the requests that ipa.instagram.InstagramApi makes, from its own accounts and
 * follows read from a data file (stubs/accounts.json): login with a signed body, pages of
 * followers and following, and unfollow. Sessions live in memory, so a restarted server answers
 * login_required to old ones. The pictures that profile_pic_url names are served from
 * stubs/pictures.
 *
 * Run from the project folder: mvn -q compile exec:java [-Dexec.args=PORT] (8080 by default), then
 * start the app with -Dipa.api.root=http://localhost:PORT/api/v1/
 */
public class ApiServer {
    public static final int PAGE_SIZE = 3;

    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> following = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Path pictures;
    private final HttpServer server;

    public ApiServer(Path dataFile, int port) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            accounts.put(account.getAsJsonObject().get("pk").getAsLong(), account.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> follows : data.getAsJsonObject("follows").entrySet()) {
            Set<Long> followed = new LinkedHashSet<>();
            for (JsonElement pk : follows.getValue().getAsJsonArray()) {
                followed.add(pk.getAsLong());
            }
            following.put(Long.parseLong(follows.getKey()), followed);
        }
        pictures = dataFile.resolveSibling("pictures");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String root() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void unfollow(long userId, long followedId) {
        following.getOrDefault(userId, new LinkedHashSet<Long>()).remove(followedId);
    }

    public synchronized List<Long> followingOf(long userId) {
        return new ArrayList<>(following.getOrDefault(userId, new LinkedHashSet<Long>()));
    }

    private synchronized List<Long> followersOf(long userId) {
        List<Long> followers = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> follows : following.entrySet()) {
            if (follows.getValue().contains(userId)) {
                followers.add(follows.getKey());
            }
        }
        return followers;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/pictures/")) {
            Path picture = pictures.resolve(path.substring("/pictures/".length()));
            if (Files.isRegularFile(picture)) {
                send(exchange, 200, "image/png", Files.readAllBytes(picture));
            } else {
                sendJson(exchange, 404, fail("Not found"));
            }
            return;
        }
        String[] parts = path.replaceFirst("^/api/v1/", "").split("/");
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && parts.length == 2 && parts[0].equals("accounts") && parts[1].equals("login")) {
            login(exchange);
            return;
        }
        Long userId = sessionUser(exchange);
        if (parts.length < 3 || !parts[0].equals("friendships")) {
            sendJson(exchange, 404, fail("Not found"));
        } else if (userId == null) {
            sendJson(exchange, 403, fail("login_required"));
        } else if (!post && (parts[2].equals("following") || parts[2].equals("followers"))) {
            long pk = Long.parseLong(parts[1]);
            page(exchange, parts[2].equals("following") ? followingOf(pk) : followersOf(pk));
        } else if (post && parts[1].equals("destroy")) {
            if (signedBody(exchange) == null) {
                sendJson(exchange, 400, fail("Invalid signature"));
                return;
            }
            unfollow(userId, Long.parseLong(parts[2]));
            JsonObject response = ok();
            JsonObject status = new JsonObject();
            status.addProperty("following", false);
            response.add("friendship_status", status);
            sendJson(exchange, 200, response);
        } else {
            sendJson(exchange, 404, fail("Not found"));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = signedBody(exchange);
        if (body == null) {
            sendJson(exchange, 400, fail("Invalid signature"));
            return;
        }
        for (JsonObject account : accounts.values()) {
            if (account.get("username").getAsString().equals(body.get("username").getAsString())
                    && account.get("password").getAsString().equals(body.get("password").getAsString())) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sessionId, account.get("pk").getAsLong());
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + sessionId + "; Path=/");
                JsonObject response = ok();
                response.add("logged_in_user", user(exchange, account));
                sendJson(exchange, 200, response);
                return;
            }
        }
        sendJson(exchange, 400, fail("The password you entered is incorrect. Please try again."));
    }

    private void page(HttpExchange exchange, List<Long> pks) throws IOException {
        int start = 0;
        String query = exchange.getRequestURI().getQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("max_id=")) {
                start = Integer.parseInt(param.substring("max_id=".length()));
            }
        }
        int end = Math.min(pks.size(), start + PAGE_SIZE);
        JsonArray users = new JsonArray();
        for (long pk : pks.subList(Math.min(start, end), end)) {
            users.add(user(exchange, accounts.get(pk)));
        }
        JsonObject response = ok();
        response.add("users", users);
        if (end < pks.size()) {
            response.addProperty("next_max_id", String.valueOf(end));
        }
        sendJson(exchange, 200, response);
    }

    private JsonObject user(HttpExchange exchange, JsonObject account) {
        JsonObject user = new JsonObject();
        user.add("pk", account.get("pk"));
        user.add("username", account.get("username"));
        user.add("full_name", account.get("full_name"));
        user.addProperty("profile_pic_url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + "/pictures/" + account.get("picture").getAsString());
        return user;
    }

    private Long sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("sessionid") && sessions.containsKey(nameValue[1])) {
                    return sessions.get(nameValue[1]);
                }
            }
        }
        return null;
    }

    /**
     * Reads "signed_body=HMAC.JSON" as InstagramApi.signBody makes it; null when the HMAC of the
     * JSON with the app's key is not the one given.
     */
    private JsonObject signedBody(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String param : form.split("&")) {
            if (param.startsWith("signed_body=")) {
                String signed = URLDecoder.decode(param.substring("signed_body=".length()), "UTF-8");
                int dot = signed.indexOf('.');
                String json = signed.substring(dot + 1);
                if (dot > 0 && signed.substring(0, dot).equals(SignUtils.hmacSha256(json, SignUtils.IG_SIG_KEY))) {
                    return JsonParser.parseString(json).getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject ok() {
        JsonObject response = new JsonObject();
        response.addProperty("status", "ok");
        return response;
    }

    private static JsonObject fail(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("message", message);
        response.addProperty("status", "fail");
        return response;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Paths.get("stubs", "accounts.json"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + server.root() + "; start the app with -Dipa.api.root=" + server.root());
    }
}
