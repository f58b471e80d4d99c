// Stand-in for the BriviFen server, which can't be had here: a small in-memory server on the JDK's
// HTTP server that answers the calls BriviFenAppApi makes, on localhost only. It prints a line for
// each call it takes.
package net.brivifen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BriviFenServerStub {
    private final HttpServer server;
    /** Auth requests by request key: their temporary token, and the user's answer once given. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Boolean> answers = new HashMap<>();
    /** Stored hub entries by the auth token that sent them. */
    private final Map<String, List<JSONObject>> hubEntries = new HashMap<>();
    private long nextId = 1;

    public BriviFenServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL that BriviFenAppApi takes as its server URL. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The user's answer on the authorization page. */
    public synchronized void answer(String requestKey, boolean granted) {
        if (tokens.containsKey(requestKey)) {
            answers.put(requestKey, granted);
        }
    }

    public synchronized List<JSONObject> getHubEntries(String authToken) {
        return new ArrayList<>(hubEntries.getOrDefault(authToken, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        System.out.println("BriviFen server stand-in: " + exchange.getRequestMethod() + " " + path);
        try {
            if (path.equals("/authorize")) {
                authorizePage(exchange, body);
            } else if (path.equals("/entries")) {
                StringBuilder page = new StringBuilder();
                hubEntries.forEach((token, entries) -> entries.forEach(
                        entry -> page.append(token).append(' ').append(entry).append('\n')));
                send(exchange, 200, "text/plain", page.toString());
            } else {
                JSONObject answer = api(path, new JSONObject(body));
                send(exchange, answer.has("error") ? 403 : 200, "application/json", answer.toString());
            }
        } catch (JSONException e) {
            send(exchange, 400, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private JSONObject api(String path, JSONObject request) throws JSONException {
        String authToken = request.optString("authToken", null);
        if (path.startsWith("/hub/") && !granted(authToken)) {
            return new JSONObject().put("error", "not authorized");
        }
        switch (path) {
            case "/auth/request": {
                String requestKey = UUID.randomUUID().toString();
                tokens.put(requestKey, UUID.randomUUID().toString());
                System.out.println("  app " + request.getString("appKey") + " asks "
                        + request.getString("accessType") + " access for " + request.getJSONArray("scopes"));
                return new JSONObject().put("requestKey", requestKey).put("authToken", tokens.get(requestKey))
                        .put("redirectUrl", getUrl() + "authorize?request=" + requestKey);
            }
            case "/auth/verify":
                return new JSONObject().put("granted",
                        Boolean.TRUE.equals(answers.get(request.optString("requestKey"))));
            case "/hub/clean":
                hubEntries.remove(authToken);
                return new JSONObject();
            case "/hub/create":
                JSONArray entries = request.getJSONArray("entries");
                JSONArray ids = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i).put("id", nextId++);
                    hubEntries.computeIfAbsent(authToken, token -> new ArrayList<>()).add(entry);
                    ids.put(entry.getLong("id"));
                }
                return new JSONObject().put("ids", ids);
            default:
                return new JSONObject().put("error", "unknown call " + path);
        }
    }

    private boolean granted(String authToken) {
        for (Map.Entry<String, String> request : tokens.entrySet()) {
            if (request.getValue().equals(authToken) && Boolean.TRUE.equals(answers.get(request.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /** GET shows the grant or refuse form for a request; POST takes the user's choice. */
    private void authorizePage(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = "POST".equals(exchange.getRequestMethod()) ? body : exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String requestKey = form.get("request");
        if (!tokens.containsKey(requestKey)) {
            send(exchange, 404, "text/html", "<p>Unknown authorization request.</p>");
        } else if (form.containsKey("answer")) {
            answer(requestKey, "grant".equals(form.get("answer")));
            send(exchange, 200, "text/html", "<p>Access " + (answers.get(requestKey) ? "granted" : "refused")
                    + ". Go back to the app.</p>");
        } else {
            send(exchange, 200, "text/html", "<form method=\"post\" action=\"authorize\">"
                    + "<p>An app asks to sync your call log to your hub.</p>"
                    + "<input type=\"hidden\" name=\"request\" value=\"" + requestKey + "\">"
                    + "<button name=\"answer\" value=\"grant\">Grant</button> "
                    + "<button name=\"answer\" value=\"refuse\">Refuse</button></form>");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
