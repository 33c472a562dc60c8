// Plain stand-in for the tracking server: every endpoint that WebServiceVelotrack calls, in memory,
// seeded from a JSON data file (stubs/server-data.json), on 127.0.0.1.
package br.com.belvenix.velotrack.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server keeps the data file's JSON as its state: reads answer from it, and posts, puts and
 * deletes change it, so a later read returns them. Every request is recorded. Calls other than
 * login, splash and the password ones need a "uid" header handed out by login.
 */
public class StandInServer {

    /** One request as received; body is the text the app sent. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String uid;

        Request(String method, String path, String query, String body, String uid) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.uid = uid;
        }

        /** The body as a JSON object; empty when it is not one. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /** A decoded query parameter, or null. */
        public String param(String name) {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    /** A non-200 answer. */
    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Action {
        Object run(Matcher m, Request r) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean uid;
        final Action action;

        Route(String method, String regex, boolean uid, Action action) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.uid = uid;
            this.action = action;
        }
    }

    private static final String[] READINGS = {"smc", "battery", "digital", "analog", "smpt", "temperature"};

    private final HttpServer server;
    private final File dataFile;
    private final List<Route> routes = new ArrayList<Route>();
    private final Set<String> uids = new HashSet<String>();
    private final List<Request> requests = new ArrayList<Request>();
    private JSONObject data;

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the data of dataFile. */
    public static StandInServer start(int port, File dataFile) throws IOException {
        StandInServer s = new StandInServer(port, dataFile);
        s.server.start();
        return s;
    }

    private StandInServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        addRoutes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the velotrack.host property. */
    public String host() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the data file and forgets the recorded requests and handed-out uids. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + dataFile, e);
        }
        uids.clear();
        requests.clear();
    }

    /** The live data; changes show in the next answers. */
    public synchronized JSONObject data() {
        return data;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** The recorded requests with this method whose path matches pathRegex. */
    public synchronized List<Request> requests(String method, String pathRegex) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests) {
            if (r.method.equals(method) && r.path.matches(pathRegex)) found.add(r);
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                ex.getRequestURI().getRawQuery(), text(ex.getRequestBody().readAllBytes()),
                ex.getRequestHeaders().getFirst("uid"));
        Reply reply = new Reply(404, message("Recurso não encontrado."));
        synchronized (this) {
            requests.add(r);
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(r.path);
                if (!route.method.equals(r.method) || !m.matches()) continue;
                if (route.uid && !uids.contains(r.uid)) {
                    reply = new Reply(401, message("Sessão expirada."));
                } else {
                    try {
                        Object answer = route.action.run(m, r);
                        reply = answer instanceof Reply ? (Reply) answer : new Reply(200, answer);
                    } catch (Exception e) {
                        reply = new Reply(500, message(String.valueOf(e)));
                    }
                }
                break;
            }
        }
        byte[] out = ascii(String.valueOf(reply.body)).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void addRoutes() {
        String c = "/customer/(\\d+)";
        String u = "/mobile/(\\d+)";

        routes.add(new Route("POST", "/mobile/login", false, (m, r) -> login(r.json())));
        routes.add(new Route("POST", "/create-new-password/([^/]+)", false, (m, r) -> newPassword(r.json())));
        routes.add(new Route("GET", "/password-recovery", false, (m, r) -> {
            String query = r.query == null ? "" : URLDecoder.decode(r.query, StandardCharsets.UTF_8);
            boolean known = false;
            for (JSONObject user : items(data.optJSONArray("users"))) {
                known |= query.contains(user.optString("email"));
            }
            return new JSONObject().put("success", known);
        }));
        routes.add(new Route("GET", "/recover-password/.*", false, (m, r) -> new JSONObject().put("success", true)));
        routes.add(new Route("GET", "/mobile/([^/]+)/splash", false, (m, r) -> object("splash")));

        routes.add(new Route("GET", u + "/positionv2", true, (m, r) -> {
            JSONObject customer = object("customer");
            if (!customer.optBoolean("active", true)) {
                return new Reply(401, new JSONObject().put("customer_active", false)
                        .put("customer_message", customer.optString("message")));
            }
            return list("vehicles");
        }));
        routes.add(new Route("GET", u + "/device/(\\d+)", true, (m, r) -> {
            JSONObject v = find(list("vehicles"), "iddevice", m.group(2));
            return v == null ? new Reply(404, message("Veículo não encontrado.")) : v;
        }));
        routes.add(new Route("GET", u + "/transaction/([^/]*)", true, (m, r) -> {
            JSONObject v = find(list("vehicles"), "idtransaction", m.group(2));
            // Each element is a JSON text, which WebServiceVelotrack.deviceInfo parses again.
            return v == null ? new JSONArray() : new JSONArray().put(v.toString());
        }));
        routes.add(new Route("GET", u + "/device/(\\d+)/(\\w+)/(\\d+)", true, (m, r) -> {
            if (!List.of(READINGS).contains(m.group(3))) return new Reply(404, message("Leitura desconhecida."));
            JSONObject device = object("readings").optJSONObject(m.group(2));
            JSONArray readings = device == null ? null : device.optJSONArray(m.group(3));
            return readings == null ? new JSONArray() : readings;
        }));
        routes.add(new Route("GET", "/user/(\\d+)/parameter", true, (m, r) -> object("parameters")));

        routes.add(new Route("GET", c + "/devices/(\\d+)/panic", true,
                (m, r) -> new JSONObject().put("autorizado", data.optBoolean("panic_allowed"))));
        routes.add(new Route("POST", c + "/devices/(\\d+)/panic", true, (m, r) -> {
            list("panics").put(new JSONObject().put("iddevice", Long.parseLong(m.group(2))).put("date", now()));
            return new JSONObject().put("success", true);
        }));
        routes.add(new Route("GET", c + "/devices/(\\d+)/model-command", true, (m, r) -> {
            JSONObject v = find(list("vehicles"), "iddevice", m.group(2));
            JSONObject results = new JSONObject();
            JSONArray commands = v == null ? null : object("model_commands").optJSONArray(v.optString("idmodel"));
            for (JSONObject command : items(commands)) {
                results.put(command.optString("idmodelcommand"), command);
            }
            return new JSONObject().put("results", results);
        }));
        routes.add(new Route("POST", c + "/devices/(\\d+)/commands", true, (m, r) -> {
            list("sent_commands").put(r.json().put("date", now()));
            return new JSONObject().put("success", true);
        }));

        routes.add(new Route("GET", u + "/fence/?", true, (m, r) -> list("fences")));
        routes.add(new Route("POST", u + "/fence/?", true, (m, r) -> {
            // Fence.getJson sends the vertices as "fencePoints"; they are read back as "points".
            JSONObject fence = r.json();
            fence.put("points", fence.has("fencePoints") ? fence.remove("fencePoints") : new JSONArray());
            fence.put("idfence", nextId(list("fences"), "idfence"));
            list("fences").put(fence);
            return fence;
        }));
        routes.add(new Route("PUT", u + "/fence/(\\d+)", true, (m, r) -> merge(list("fences"), "idfence", m.group(2), r)));

        routes.add(new Route("GET", c + "/device/(\\d+)/coordinates", true, (m, r) -> {
            String from = sortable(r.param("dthr_inicio") + " " + r.param("hora_inicio"));
            String to = sortable(r.param("dthr_fim") + " " + r.param("hora_fim"));
            // Newest first, as the app reads them.
            List<JSONObject> points = items(object("coordinates").optJSONArray(m.group(2)));
            points.sort((a, b) -> sortable(b.optString("start_date")).compareTo(sortable(a.optString("start_date"))));
            JSONArray found = new JSONArray();
            for (JSONObject point : points) {
                String date = sortable(point.optString("start_date"));
                if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) found.put(point);
            }
            return found;
        }));

        routes.add(new Route("GET", c + "/alerts", true, (m, r) -> list("alerts")));
        routes.add(new Route("GET", c + "/alerts/(\\d+)", true, (m, r) -> {
            JSONObject alert = find(list("alerts"), "idalert", m.group(2));
            return alert == null ? new Reply(404, message("Alerta não encontrado.")) : new JSONArray().put(alert);
        }));
        routes.add(new Route("PUT", c + "/alerts/(\\d+)", true, (m, r) -> {
            JSONObject alert = find(list("alerts"), "idalert", m.group(2));
            if (alert == null) return new Reply(404, message("Alerta não encontrado."));
            if (alert.isNull("read_date") || alert.optString("read_date").isEmpty()) alert.put("read_date", now());
            return new JSONObject().put("success", true);
        }));
        routes.add(new Route("GET", c + "/alertMotive", true, (m, r) -> list("alert_motives")));
        routes.add(new Route("POST", c + "/alertDeactivation", true, (m, r) -> {
            JSONObject deactivation = r.json();
            list("alert_deactivations").put(deactivation);
            // Mutes the alerts of that type on that device.
            for (JSONObject alert : items(list("alerts"))) {
                if (alert.optLong("iddevice") == deactivation.optLong("iddevice")
                        && alert.optLong("idalerttype") == deactivation.optLong("idalerttype")) {
                    alert.put("muted", true);
                }
            }
            return new JSONObject().put("success", true);
        }));

        routes.add(new Route("GET", c + "/buttons", true, (m, r) -> new JSONObject().put("results", list("buttons"))));
        routes.add(new Route("GET", c + "/interest-points", true,
                (m, r) -> new JSONObject().put("results", list("interest_points"))));
        routes.add(new Route("POST", c + "/interest-points", true, (m, r) -> {
            JSONObject point = r.json().put("id", nextId(list("interest_points"), "id"));
            list("interest_points").put(point);
            return point;
        }));
        routes.add(new Route("PUT", c + "/interest-points/(\\d+)", true,
                (m, r) -> merge(list("interest_points"), "id", m.group(2), r)));
        routes.add(new Route("DELETE", c + "/interest-points/(\\d+)", true, (m, r) -> {
            JSONArray points = list("interest_points");
            for (int i = 0; i < points.length(); i++) {
                if (points.getJSONObject(i).optString("id").equals(m.group(2))) {
                    points.remove(i);
                    return new JSONObject().put("success", true);
                }
            }
            return new Reply(404, message("Ponto de interesse não encontrado."));
        }));

        routes.add(new Route("GET", u + "/seller-phones", true, (m, r) -> list("seller_phones")));
        routes.add(new Route("GET", u + "/trip-device", true, (m, r) -> {
            String from = sortable(r.param("start_date") + " 00:00:00");
            String to = sortable(r.param("end_date") + " 23:59:59");
            JSONArray found = new JSONArray();
            for (JSONObject trip : items(object("trips").optJSONArray(String.valueOf(r.param("iddevice"))))) {
                JSONObject start = trip.optJSONObject("start");
                String date = start == null ? "" : start.optString("date");
                if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) found.put(trip);
            }
            return new JSONObject().put("results", found);
        }));
        routes.add(new Route("GET", u + "/trip-device/(\\d+)/coordinates", true, (m, r) -> {
            JSONObject trips = object("trips");
            for (String device : names(trips)) {
                JSONObject trip = find(trips.getJSONArray(device), "idtripdevice", m.group(2));
                if (trip != null) {
                    JSONArray places = trip.optJSONArray("coordinates");
                    return new JSONObject().put("results", places == null ? new JSONArray() : places);
                }
            }
            return new Reply(404, message("Viagem não encontrada."));
        }));

        routes.add(new Route("POST", "/mobile/([^/]+)/register-sns", true, (m, r) -> {
            list("sns").put(r.json().put("app", m.group(1)));
            return new JSONObject().put("success", true);
        }));
        routes.add(new Route("POST", u + "/token", true, (m, r) -> {
            list("tokens").put(r.json());
            return new JSONObject().put("success", true);
        }));
        routes.add(new Route("POST", u + "/untoken", true, (m, r) -> {
            JSONArray tokens = list("tokens");
            String token = r.json().optString("token");
            for (int i = tokens.length() - 1; i >= 0; i--) {
                if (tokens.getJSONObject(i).optString("token").equals(token)) tokens.remove(i);
            }
            return new JSONObject().put("success", true);
        }));
    }

    /**
     * Checks desc_uid = MD5(email:MD5(password):desc_data), as WebServiceVelotrack.login computes
     * it, and hands out a new uid.
     */
    private Object login(JSONObject body) throws Exception {
        String email = body.optString("email").trim();
        JSONObject user = user(email);
        if (user == null || !digest(email, user.optString("password"), body.optString("desc_data"))
                .equals(pad(body.optString("desc_uid")))) {
            return new Reply(401, message("E-mail ou senha inválidos."));
        }
        return session(user);
    }

    /**
     * First-login password change: the digest is made with the new password, so it tells which
     * user asks; that user's password becomes the new one.
     */
    private Object newPassword(JSONObject body) throws Exception {
        String password = body.optString("password");
        if (password.equals(body.optString("password_confirmation"))) {
            for (JSONObject user : items(data.optJSONArray("users"))) {
                if (digest(user.optString("email"), password, body.optString("desc_data")).equals(pad(body.optString("desc_uid")))) {
                    user.put("password", password);
                    return new JSONObject().put("success", true);
                }
            }
        }
        return new Reply(400, new JSONObject().put("success", false).put("message", "Não foi possível alterar a senha."));
    }

    private JSONObject session(JSONObject user) {
        String uid = UUID.randomUUID().toString().replace("-", "");
        uids.add(uid);
        JSONObject customer = object("customer");
        try {
            return new JSONObject().put("id", user.optLong("id")).put("customer_id", customer.optLong("id"))
                    .put("uid", uid).put("customer_active", customer.optBoolean("active", true))
                    .put("customer_message", customer.optString("message"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject user(String email) {
        for (JSONObject user : items(data.optJSONArray("users"))) {
            if (user.optString("email").equalsIgnoreCase(String.valueOf(email).trim())) return user;
        }
        return null;
    }

    /** Applies the body's keys to the item whose key equals id. */
    private Object merge(JSONArray array, String key, String id, Request r) throws JSONException {
        JSONObject item = find(array, key, id);
        if (item == null) return new Reply(404, message("Registro não encontrado."));
        JSONObject body = r.json();
        for (String name : names(body)) {
            item.put(name, body.get(name));
        }
        return item;
    }

    /** The top-level array under name, created empty when absent. */
    private JSONArray list(String name) throws JSONException {
        if (data.optJSONArray(name) == null) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    private JSONObject object(String name) {
        JSONObject o = data.optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject item : items(array)) {
            if (item.optString(key).equals(value)) return item;
        }
        return null;
    }

    private static long nextId(JSONArray array, String key) {
        long max = 0;
        for (JSONObject item : items(array)) {
            max = Math.max(max, item.optLong(key));
        }
        return max + 1;
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) items.add(o);
        }
        return items;
    }

    private static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<String>();
        o.keys().forEachRemaining(names::add);
        return names;
    }

    /** "dd/MM/yyyy HH:mm:ss" as "yyyy-MM-dd HH:mm:ss", so that text order is time order. */
    private static String sortable(String date) {
        if (date == null || date.length() < 10 || date.charAt(2) != '/') return String.valueOf(date);
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + date.substring(10);
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digest(String email, String password, String descData) throws Exception {
        return md5(email.trim() + ":" + md5(password) + ":" + descData);
    }

    private static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return pad(new BigInteger(1, hash).toString(16));
    }

    private static String pad(String hex) {
        return String.format("%32s", hex).replace(' ', '0');
    }

    /** The app's StringEntity sends ISO-8859-1; other clients send UTF-8. */
    private static String text(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** Escapes non-ASCII characters, so the answer reads the same in any default charset. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder();
        for (char ch : json.toCharArray()) {
            if (ch < 0x80) b.append(ch);
            else b.append(String.format("\\u%04x", (int) ch));
        }
        return b.toString();
    }

    /** Arguments: port (default 8089) and data file (default stubs/server-data.json). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File file = new File(args.length > 1 ? args[1] : "stubs/server-data.json");
        StandInServer s = start(port, file);
        System.out.println("Stand-in tracking server on " + s.host() + " with " + file);
    }
}
