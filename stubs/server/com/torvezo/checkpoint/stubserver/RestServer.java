/*
 * Stand-in for the app's REST server (Constants.BASE_URL), which can't be had here: a small
 * working replacement on the JDK's HTTP server. It serves the endpoints of Constants under
 * /api/android/ from the crews, events, locations, participants and tags of data.json beside it,
 * keeps sessions by token and stores the uploads it receives, giving each a new server id.
 * Start it on its own with: mvn -q test-compile exec:exec@server -Dserver.port=PORT
 */
package com.torvezo.checkpoint.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestServer {
    public static final String PREFIX = "/api/android/";

    private final JSONObject data;
    private final HttpServer server;
    /** token -> session: the crew's user row and the event chosen (-1 before patch_user). */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Uploaded checkpoint passes and beacon sightings, as sent, with their server ids. */
    private final List<JSONObject> checkpoints = new ArrayList<>(), beacons = new ArrayList<>();
    private int nextServerId = 1;

    private static class Session {
        final JSONObject user;
        int eventId = -1;

        Session(JSONObject user) {
            this.user = user;
        }
    }

    /** Port 0 takes a free port. */
    public static RestServer start(int port, String dataFile) throws IOException, JSONException {
        RestServer rest = new RestServer(port, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        rest.server.start();
        return rest;
    }

    private RestServer(int port, String json) throws IOException, JSONException {
        data = new JSONObject(json);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        int status;
        String answer;
        synchronized (this) {
            try {
                Object[] result = answer(path, query, exchange.getRequestHeaders().getFirst("Authorization"), body);
                status = (Integer) result[0];
                answer = result[1].toString();
            } catch (JSONException | RuntimeException e) {
                status = 400;
                answer = message("Bad request: " + e.getMessage()).toString();
            }
        }
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns {status, JSON answer}. Every path but login/authenticate needs a session's token. */
    private Object[] answer(String path, Map<String, String> query, String token, String body) throws JSONException {
        if (path.equals("login/authenticate")) {
            return authenticate(new JSONObject(body));
        }
        Session session = token != null ? sessions.get(token) : null;
        if (session == null) {
            return new Object[]{401, message("Invalid or missing token")};
        }
        switch (path) {
            case "login/patch_user": {
                int eventId = new JSONObject(body).getInt("event_id");
                if (!contains(session.user.getJSONArray("events"), eventId)) {
                    return new Object[]{403, message("Event " + eventId + " is not one of the crew's")};
                }
                session.eventId = eventId;
                return new Object[]{200, message("Event set")};
            }
            case "login/change_location": {
                int locationId = new JSONObject(body).getInt("location_id");
                if (find(data.getJSONArray("locations"), "id", locationId) == null) {
                    return new Object[]{404, message("No location " + locationId)};
                }
                return new Object[]{200, message("Location set")};
            }
            case "login/logout":
                sessions.remove(token);
                return new Object[]{200, message("Logged out")};
            case "synclocation/index":
                return new Object[]{200, new JSONObject().put("data", data.getJSONArray("locations"))};
            case "syncparticipant":
                return participants(session, Integer.parseInt(query.get("pageSize")), Integer.parseInt(query.get("pageNumber")));
            case "synctagbeacon/index": {
                JSONArray tags = new JSONArray();
                for (JSONObject tag : ofEvent(data.getJSONArray("tags"), session.eventId)) {
                    tags.put(new JSONObject().put("address", tag.getString("address")).put("bib", tag.getString("bib")));
                }
                return new Object[]{200, new JSONObject().put("data", tags)};
            }
            case "synccheckpoint/receive_checkpoint":
                return receive(new JSONArray(body), checkpoints);
            case "synccheckpoint/receive_beacon":
                return receive(new JSONArray(body), beacons);
            default:
                return new Object[]{404, message("No endpoint " + path)};
        }
    }

    private Object[] authenticate(JSONObject credentials) throws JSONException {
        JSONObject user = find(data.getJSONArray("users"), "username", credentials.optString("username"));
        if (user == null || !user.getString("password").equals(credentials.optString("password"))) {
            return new Object[]{401, message("Wrong username or password")};
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user));
        JSONArray roles = new JSONArray();
        JSONArray events = user.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = find(data.getJSONArray("events"), "id", events.getInt(i));
            roles.put(new JSONObject().put("event_id", event.getInt("id")).put("event_name", event.getString("name")));
        }
        return new Object[]{200, new JSONObject()
                .put("token", token)
                .put("id", user.getInt("id"))
                .put("name", user.getString("name"))
                .put("description", user.getString("description"))
                .put("username", user.getString("username"))
                .put("roles", roles)};
    }

    /** The session event's participants, page pageNumber (from 1) of pageSize. */
    private Object[] participants(Session session, int pageSize, int pageNumber) throws JSONException {
        List<JSONObject> all = ofEvent(data.getJSONArray("participants"), session.eventId);
        JSONArray page = new JSONArray();
        for (int i = (pageNumber - 1) * pageSize; i >= 0 && i < all.size() && i < pageNumber * pageSize; i++) {
            JSONObject p = all.get(i);
            page.put(new JSONObject().put("id", p.getInt("id")).put("bib", p.getString("bib")).put("name", p.getString("name"))
                    .put("gender", p.getString("gender")).put("category", p.getString("category"))
                    .put("relay", p.getInt("relay")).put("group", p.getInt("group")));
        }
        return new Object[]{200, new JSONObject().put("data", page).put("total", all.size())};
    }

    /** Stores each item, gives it a new server id and answers the ids grouped by batch. */
    private Object[] receive(JSONArray items, List<JSONObject> store) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int serverId = nextServerId++;
            store.add(new JSONObject(item.toString()).put("server_id", serverId));
            String batchId = item.getString("batch_id");
            if (!result.has(batchId)) {
                result.put(batchId, new JSONArray());
            }
            result.getJSONArray(batchId).put(new JSONObject().put("local_id", item.getInt("id")).put("server_id", serverId));
        }
        return new Object[]{200, new JSONObject().put("result", result)};
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> ofEvent(JSONArray rows, int eventId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("event_id") == eventId) {
                found.add(rows.getJSONObject(i));
            }
        }
        return found;
    }

    private static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value).equals(rows.getJSONObject(i).getString(key))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray values, int value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        RestServer rest = start(port, args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("stub server listening at " + rest.baseUrl());
    }
}
