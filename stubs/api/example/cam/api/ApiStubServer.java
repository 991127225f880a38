/*
 * Stand-in for the video service's mobile API server (cam.example), which can't be reached here.
 * A small HTTP server on this machine's loopback that answers every endpoint of
 * MobileApiService.java from the organisations, buildings, residents, users and cameras in
 * stubs/api/data.json. The SMS gateway is stood in for too: a code that it "sends" is printed and
 * kept for lastCode.
 */
package example.cam.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiStubServer {
    private static final String PREFIX = "/api/v1/mobile/";
    private static final long SEGMENT = 10 * 60 * 1000L;

    private final JsonObject mData;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    /** The latest token of each user id: a new sign-in ends the old session. */
    private final Map<Integer, String> mTokens = new HashMap<>();
    /** The latest code sent to each resident id. */
    private final Map<Integer, Integer> mCodes = new HashMap<>();

    public ApiStubServer(String dataFile) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            mData = new JsonParser().parse(reader).getAsJsonObject();
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PREFIX, this::handle);
    }

    /** Starts the server from stubs/api/data.json on a free loopback port. */
    public static ApiStubServer start() throws IOException {
        ApiStubServer server = new ApiStubServer("stubs/api/data.json");
        server.mServer.start();
        return server;
    }

    public String endpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last code "sent" by SMS to this mobile (the digits after +7), or null. */
    public synchronized Integer lastCode(String mobile) {
        for (JsonObject resident : residents()) {
            if (resident.get("mobile").getAsString().equals(mobile)) {
                return mCodes.get(resident.get("id").getAsInt());
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                ? parseForm(exchange.getRequestBody()) : new HashMap<>();
        String token = exchange.getRequestHeaders().getFirst("x-api-token");
        int status = 200;
        JsonElement answer;
        try {
            answer = route(String.join("/", path), path, form, token);
        } catch (ApiError e) {
            status = e.status;
            answer = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(400, "bad request: " + e);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement route(String route, String[] p, Map<String, String> form, String token)
            throws ApiError {
        if (route.equals("organizations")) {
            JsonArray res = new JsonArray();
            for (JsonElement org : mData.getAsJsonArray("organizations")) {
                res.add(idAndTitle(org.getAsJsonObject()));
            }
            return res;
        }
        if (route.matches("organizations/\\d+/buildings")) {
            JsonArray res = new JsonArray();
            for (JsonElement building : organization(Integer.parseInt(p[1])).getAsJsonArray("buildings")) {
                res.add(idAndTitle(building.getAsJsonObject()));
            }
            return res;
        }
        if (route.equals("cameras/public")) {
            JsonArray res = new JsonArray();
            for (JsonElement camera : mData.getAsJsonArray("cameras")) {
                if (camera.getAsJsonObject().get("public").getAsBoolean()) res.add(cameraJson(camera.getAsJsonObject()));
            }
            return res;
        }
        if (route.matches("streams/\\d+/[^/]+/[^/]+/(sd|hd)")) {
            JsonObject camera = camera(Integer.parseInt(p[1]));
            if (!camera.get("online_app").getAsString().equals(p[2]) || !camera.get("online_ip").getAsString().equals(p[3])) {
                throw new ApiError(404, "no such stream");
            }
            JsonObject res = new JsonObject();
            res.addProperty("rtmp", p[3] + "/" + p[2] + "/" + p[1] + "_" + p[4]);
            return res;
        }
        if (route.equals("auth/user/login")) {
            for (JsonElement user : mData.getAsJsonArray("users")) {
                JsonObject u = user.getAsJsonObject();
                if (u.get("login").getAsString().equals(form.get("login"))
                        && u.get("password").getAsString().equals(form.get("password"))) {
                    return session(u.get("id").getAsInt());
                }
            }
            return error(401, "incorrect login or password");
        }
        if (route.equals("auth/org_user/send_authcode")) {
            JsonObject resident = resident(form);
            if (resident == null) return error(404, "no such resident");
            int code = 1000 + mRandom.nextInt(9000);
            mCodes.put(resident.get("id").getAsInt(), code);
            System.out.println("SMS to +7" + form.get("mobile") + ": your code is " + code);
            return new JsonObject();
        }
        if (route.equals("auth/org_user/login")) {
            JsonObject resident = resident(form);
            if (resident == null) return error(404, "no such resident");
            int id = resident.get("id").getAsInt();
            if (!Integer.valueOf(Integer.parseInt(form.get("code"))).equals(mCodes.get(id))) {
                return error(401, "wrong code");
            }
            mCodes.remove(id);
            JsonObject res = session(id);
            res.addProperty("name", resident.get("name").getAsString());
            return res;
        }
        if (route.matches("auth/org_user/check/\\d+/[^/]+")) {
            return p[4].equals(mTokens.get(Integer.parseInt(p[3])))
                    ? new JsonObject() : error(401, "the session has ended");
        }
        if (route.matches("(org_user|user)/cameras/\\d+")) {
            JsonArray res = new JsonArray();
            for (JsonElement id : camerasOf(p[0], Integer.parseInt(p[2]), token)) {
                res.add(cameraJson(camera(id.getAsInt())));
            }
            return res;
        }
        if (route.matches("(org_user|user)/archives/get_(dates|urls)/\\d+/[^/]+(/[^/]+)?")) {
            return archive(p, token);
        }
        throw new ApiError(404, "no such endpoint");
    }

    /** The user's camera ids, only for that user's current token. */
    private JsonArray camerasOf(String kind, int userId, String token) throws ApiError {
        if (token == null || !token.equals(mTokens.get(userId))) throw new ApiError(401, "unauthorized");
        if (kind.equals("user")) {
            for (JsonElement user : mData.getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("id").getAsInt() == userId) {
                    return user.getAsJsonObject().getAsJsonArray("cameras");
                }
            }
        } else {
            for (JsonElement org : mData.getAsJsonArray("organizations")) {
                for (JsonElement building : org.getAsJsonObject().getAsJsonArray("buildings")) {
                    for (JsonElement resident : building.getAsJsonObject().getAsJsonArray("residents")) {
                        if (resident.getAsJsonObject().get("id").getAsInt() == userId) {
                            return building.getAsJsonObject().getAsJsonArray("cameras");
                        }
                    }
                }
            }
        }
        throw new ApiError(401, "unauthorized");
    }

    private JsonElement archive(String[] p, String token) throws ApiError {
        int cameraId = Integer.parseInt(p[3]);
        Integer userId = null;
        for (Map.Entry<Integer, String> session : mTokens.entrySet()) {
            if (session.getValue().equals(token)) userId = session.getKey();
        }
        if (userId == null || !camerasOf(p[0], userId, token).contains(new JsonParser().parse(p[3]))) {
            throw new ApiError(401, "unauthorized");
        }
        JsonObject camera = camera(cameraId);
        if (!camera.get("archive_ip").getAsString().equals(p[4])) throw new ApiError(404, "no such archive");

        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -camera.get("archive_duration").getAsInt());
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        if (p[2].equals("get_dates")) {
            JsonArray dates = new JsonArray();
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            for (Calendar day = first; day.getTimeInMillis() <= System.currentTimeMillis(); day.add(Calendar.DAY_OF_MONTH, 1)) {
                dates.add(format.format(day.getTime()));
            }
            return dates;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmm");
        long time;
        try {
            time = format.parse(p[5]).getTime();
        } catch (ParseException e) {
            throw new ApiError(400, "bad time");
        }
        if (!inArchive(first, time)) throw new ApiError(404, "no archive at this time");
        JsonObject res = links(camera, format, time);
        JsonObject metadata = new JsonObject();
        metadata.add("previous", links(camera, format, inArchive(first, time - SEGMENT) ? time - SEGMENT : -1));
        metadata.add("next", links(camera, format, inArchive(first, time + SEGMENT) ? time + SEGMENT : -1));
        res.add("metadata", metadata);
        return res;
    }

    /** A segment is in the archive from the first day's midnight until it has been recorded whole. */
    private static boolean inArchive(Calendar first, long time) {
        return time >= first.getTimeInMillis() && time + SEGMENT <= System.currentTimeMillis();
    }

    /** The segment's links, or empty ones for time -1. */
    private static JsonObject links(JsonObject camera, SimpleDateFormat format, long time) {
        String name = time < 0 ? null : camera.get("id").getAsString() + "/" + format.format(new Date(time));
        String ip = camera.get("archive_ip").getAsString();
        JsonObject res = new JsonObject();
        // A camera without an http archive has no http link in the reply at all.
        if (camera.get("http_archive").getAsBoolean()) {
            res.addProperty("http", name == null ? "" : "http://" + ip + "/archive/" + name + ".mp4");
        }
        res.addProperty("rtsp", name == null ? "" : "rtsp://" + ip + "/archive/" + name);
        res.addProperty("m3u8", name == null ? "" : "http://" + ip + "/hls/" + name + ".m3u8");
        return res;
    }

    private JsonObject session(int userId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(userId, token);
        JsonObject res = new JsonObject();
        res.addProperty("id", userId);
        res.addProperty("api_token", token);
        return res;
    }

    private JsonObject resident(Map<String, String> form) {
        try {
            JsonObject org = organization(Integer.parseInt(form.get("organization_id")));
            for (JsonElement building : org.getAsJsonArray("buildings")) {
                if (building.getAsJsonObject().get("id").getAsInt() != Integer.parseInt(form.get("building_id"))) continue;
                for (JsonElement resident : building.getAsJsonObject().getAsJsonArray("residents")) {
                    JsonObject r = resident.getAsJsonObject();
                    if (r.get("apartment").getAsString().equals(form.get("apartment"))
                            && r.get("mobile").getAsString().equals(form.get("mobile"))) {
                        return r;
                    }
                }
            }
        } catch (ApiError e) {
            return null;
        }
        return null;
    }

    private Iterable<JsonObject> residents() {
        List<JsonObject> res = new ArrayList<>();
        for (JsonElement org : mData.getAsJsonArray("organizations")) {
            for (JsonElement building : org.getAsJsonObject().getAsJsonArray("buildings")) {
                for (JsonElement resident : building.getAsJsonObject().getAsJsonArray("residents")) {
                    res.add(resident.getAsJsonObject());
                }
            }
        }
        return res;
    }

    private JsonObject organization(int id) throws ApiError {
        return find(mData.getAsJsonArray("organizations"), id);
    }

    private JsonObject camera(int id) throws ApiError {
        return find(mData.getAsJsonArray("cameras"), id);
    }

    private static JsonObject find(JsonArray items, int id) throws ApiError {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) return item.getAsJsonObject();
        }
        throw new ApiError(404, "not found: " + id);
    }

    private static JsonObject idAndTitle(JsonObject item) {
        JsonObject res = new JsonObject();
        res.add("id", item.get("id"));
        res.add("title", item.get("title"));
        return res;
    }

    /** The camera as the app reads it, without the server's own fields. */
    private static JsonObject cameraJson(JsonObject camera) {
        JsonObject res = camera.deepCopy();
        res.remove("public");
        res.remove("http_archive");
        return res;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject res = new JsonObject();
        res.add("error", error);
        return res;
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
