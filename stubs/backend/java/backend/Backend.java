/*
 * Backend stand-in: a small working replacement of the app's server, its REST API on every host the app
 * names, the update file, Mapbox directions, downloadable files and the pub/sub socket at /pubsub/pubsub,
 * all on 127.0.0.1:443 with TLS from the build's keystore (target/backend.p12, the JVM's trust store).
 * Routing is by method and path; every answer is computed from the Store. okhttp's mockwebserver does the
 * HTTP, TLS and WebSocket work.
 *
 * Use: Backend b = Backend.start();  (or start("other-data.json"))  ...  b.shutdown();
 *      b.smsCode("+4791234567"), b.expireTokens(), b.store(), b.calls(), b.update(store -> ...).
 */
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    /** Where uploaded, signed and seeded files are served (any host would do; this one the code names). */
    public static final String FILES = "https://app.routeplanner.example/files/";
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private static Backend running;

    private final Store store;
    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new ArrayList<>();
    private final List<JSONObject> calls = new ArrayList<>();
    private final Map<String, String> access = new HashMap<>();
    private final Map<String, JSONObject> refresh = new HashMap<>();
    private final Map<String, JSONObject> pending = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts with the data file named by -Dbackend.data, else stubs/backend/data.json. */
    public static synchronized Backend start() throws Exception {
        return start(System.getProperty("backend.data", "stubs/backend/data.json"));
    }

    /** Starts (or restarts, with fresh state) on port 443 of the address the hosts file gives the app's hosts. */
    public static synchronized Backend start(String dataFile) throws Exception {
        if (running != null) running.shutdown();
        Backend b = new Backend(new Store(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        b.listen();
        running = b;
        return b;
    }

    public void shutdown() throws IOException {
        server.shutdown();
        synchronized (Backend.class) {
            if (running == this) running = null;
        }
    }

    public Store store() {
        return store;
    }

    /** The last 4-digit code sent by SMS to this number ("+47..."), for login or a new phone number. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** Every access token issued so far stops working (401); refresh tokens still work. */
    public synchronized void expireTokens() {
        access.clear();
    }

    /** Requests received so far: {method, host, path (with query), body}. */
    public synchronized List<JSONObject> calls() {
        return new ArrayList<>(calls);
    }

    public interface Edit {
        void apply(Store store) throws Exception;
    }

    /** Changes the state from a test (as a dispatcher would) and publishes what changed to subscribers. */
    public synchronized void update(Edit edit) throws Exception {
        Map<String, String> before = snapshot();
        edit.apply(store);
        publishChanged(before);
    }

    private Backend(Store store) {
        this.store = store;
        open("GET", "/driver-update-api/raw/main/android/driver.json",
                (r, m) -> new JSONObject().put("latest_version", store.data.getJSONObject("app").get("latest_version")));
        open("GET", "/files/([^/]+)", (r, m) -> file(m.group(1)));
        open("GET", "/directions/v5/mapbox/[^/]+/([^/]+)",
                (r, m) -> Directions.route(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), r.query));
        open("POST", "/api/v2/authenticate", (r, m) -> authenticate(r));
        open("POST", "/api/v2/authenticate/tfa", (r, m) -> session(store.driver(redeem(r.json(), "login").getString("driver"))));
        open("POST", "/api/v2/authenticate/refresh", (r, m) -> refresh(r));
        open("POST", "/api/v1/users/password-reset", (r, m) -> {
            if (r.json().optString("email_address").isEmpty()) throw new Fail(400, "email_address is required");
            return new JSONObject();
        });

        String v1 = "/api/v1/mobile-app", v2 = "/api/v2/mobile-app";
        on("GET", v2 + "/details", (r, m) -> store.details(r.driver));
        on("PUT", v2 + "/details", (r, m) -> {
            store.updateDetails(r.driver, r.json());
            return store.details(r.driver);
        });
        on("GET", v1 + "/user-status", (r, m) -> store.status(r.driver));
        on("POST", v1 + "/user-status", (r, m) -> {
            store.setStatus(r.driver, r.json());
            return store.status(r.driver);
        });
        on("GET", v2 + "/vehicles", (r, m) -> store.array("vehicles"));
        on("GET", v2 + "/driver/vehicles", (r, m) -> store.vehiclesOf(r.driver));
        on("PUT", v2 + "/driver/vehicles", (r, m) -> {
            store.setVehicles(r.driver, r.array());
            return store.vehiclesOf(r.driver);
        });
        on("GET", v2 + "/addresses", (r, m) -> r.driver.isNull("address") ? new JSONObject() : r.driver.get("address"));
        on("PUT|POST", v2 + "/addresses", (r, m) -> r.driver.put("address", r.json()).get("address"));
        on("GET", v2 + "/upcoming/statistics", (r, m) -> store.statistics(r.driver));
        on("GET", v2 + "/stops", (r, m) -> store.stopsView(r.driver.getString("id"), "true".equals(r.query.get("includeBreaks"))));
        on("GET", v2 + "/stops/upcoming", (r, m) -> {
            JSONObject stop = store.upcoming(r.driver.getString("id"), "true".equals(r.query.get("includeBreaks")));
            return stop == null ? "" : stop;
        });
        on("POST", v2 + "/stops/batch(-with-packages)?", (r, m) -> {
            store.changeStatus(r.driver, r.json());
            return new JSONObject();
        });
        on("POST", v2 + "/stops/display-stops", (r, m) -> store.packages(r.driver, stopIds(r)).getJSONArray("stops"));
        on("POST", v2 + "/stops/(\\d+)/(seen|received|sign)", (r, m) -> {
            store.mark(r.driver, m.group(1), m.group(2), r.json());
            return new JSONObject();
        });
        on("GET", v2 + "/stops/(\\d+)/location", (r, m) -> store.locationView(store.locationOf(r.driver, m.group(1))));
        on("PUT", v2 + "/stops/(\\d+)/location", (r, m) -> {
            JSONObject location = store.locationOf(r.driver, m.group(1));
            store.updateLocation(location, r.json());
            return store.locationView(location);
        });
        on("GET", v2 + "/stops/(\\d+)/location/images", (r, m) -> store.locationOf(r.driver, m.group(1)).getJSONArray("images"));
        on("POST", v2 + "/stops/(\\d+)/location/images", (r, m) -> {
            JSONArray images = store.locationOf(r.driver, m.group(1)).getJSONArray("images");
            for (String url : uploads(r, "location")) {
                images.put(new JSONObject().put("id", store.newId()).put("image", new JSONObject().put("download_url", url)));
            }
            return images;
        });
        on("DELETE", v2 + "/stops/(\\d+)/location/images/(\\d+)", (r, m) -> {
            JSONArray images = store.locationOf(r.driver, m.group(1)).getJSONArray("images");
            for (int i = 0; i < images.length(); i++) if (Store.same(images.getJSONObject(i).get("id"), m.group(2))) images.remove(i--);
            return images;
        });
        on("POST", v2 + "/break", (r, m) -> {
            store.breakStatus(r.driver, r.json());
            return new JSONObject();
        });
        on("GET", v2 + "/orders/complete", (r, m) -> store.completedOrders(r.driver, r.query.get("date")));
        on("POST", v2 + "/packages", (r, m) -> store.packages(r.driver, stopIds(r)));
        on("DELETE", v2 + "/orders/(\\d+)/packages/(\\d+)", (r, m) -> store.packageOf(r.driver, m.group(1), m.group(2)).put("status", "removed"));
        on("GET", "/api/v1/products", (r, m) -> store.array("products"));
        on("GET", "/api/v1/units", (r, m) -> store.array("units"));
        on("GET", "/api/v1/skills", (r, m) -> store.array("skills"));
        on("GET", "/api/v1/groups", (r, m) -> {
            JSONArray groups = new JSONArray();
            for (JSONObject g : Store.list(store.array("product_groups"))) {
                if (r.query.get("group_type") == null || g.getString("group_type").equals(r.query.get("group_type"))) groups.put(g);
            }
            return groups;
        });
        on("POST", "/api/v1/orders/(\\d+)/order-products", (r, m) -> store.addPackage(r.driver, m.group(1), r.json()));
        on("PATCH", "/api/v1/orders/(\\d+)/order-products/(\\d+)",
                (r, m) -> store.edit(store.packageOf(r.driver, m.group(1), m.group(2)), r.json()));
        on("GET|POST", v2 + "/documentations/list", (r, m) -> store.notes(r.driver,
                r.query.containsKey("stop_ids") ? new JSONArray(r.query.get("stop_ids").split(","))
                        : r.text().trim().isEmpty() ? null : stopIds(r)));
        on("POST", v2 + "/documentations", (r, m) -> store.addNote(r.driver, r.json()));
        on("POST", v2 + "/documentations/([\\d,]+)/sign", (r, m) -> {
            String signee = "", url = null;
            for (String[] part : parts(r)) {
                if (part[1] == null && part[0].equals("signee")) signee = new String(part[2].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (part[1] != null) url = store.file("signature", part[1], part[2].getBytes(StandardCharsets.ISO_8859_1));
            }
            for (JSONObject e : store.documentations(m.group(1))) {
                e.put("signatures", new JSONArray().put(new JSONObject().put("signee_name", signee)
                        .put("signature", new JSONObject().put("download_url", url == null ? JSONObject.NULL : url))));
            }
            return new JSONObject();
        });
        on("POST", v2 + "/documentations/([\\d,]+)/images", (r, m) -> {
            List<JSONObject> entries = store.documentations(m.group(1));
            for (String url : uploads(r, "note")) for (JSONObject e : entries) e.getJSONArray("images").put(new JSONObject().put("download_url", url));
            return new JSONObject();
        });
        on("DELETE", v2 + "/documentations/([\\d,]+)", (r, m) -> {
            store.deleteDocumentations(r.driver, m.group(1));
            return new JSONObject();
        });
        on("GET", v2 + "/drivers", (r, m) -> store.drivers(r.driver));
        on("GET", v1 + "/workdays", (r, m) -> store.workDays(r.driver, Store.instant(r.query.get("startTime")), Store.instant(r.query.get("endTime"))));
        on("POST", v1 + "/workdays", (r, m) -> store.workDay(r.driver, null, r.json()));
        on("PUT", v1 + "/workdays", (r, m) -> {
            store.removeWorkDays(r.driver, Store.instant(r.query.get("day")));
            return new JSONArray();
        });
        on("PUT", v1 + "/workdays/(\\d+)", (r, m) -> store.workDay(r.driver, store.workDayOf(r.driver, m.group(1)), r.json()));
        on("PUT", v1 + "/gps", (r, m) -> {
            store.position(r.driver, r.json());
            return new JSONObject();
        });
        on("POST", "/api/v1/phone-number", (r, m) -> {
            JSONObject b = r.json();
            return new JSONObject().put("token", code(r.driver, b.getString("country_code"), b.getString("phone_number"), "phone"));
        });
        on("POST", "/api/v1/phone-number/verify", (r, m) -> {
            JSONObject p = redeem(r.json(), "phone");
            if (!Store.same(p.get("driver"), r.driver.get("id"))) throw new Fail(401, "invalid code");
            store.addPhoneNumber(r.driver, p.getString("country_code"), p.getString("phone_number"));
            return store.details(r.driver);
        });
        on("GET", "/address-search/search", (r, m) -> store.search(r.query.isEmpty() ? "" : r.query.values().iterator().next()));
    }

    private void listen() throws Exception {
        QUIET.setLevel(Level.WARNING);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Once Robolectric puts Conscrypt first, the JDK's own TLS can no longer start: serve with Conscrypt then,
        // else start the JDK's TLS now (a first socket) so that it keeps working after Conscrypt comes.
        boolean conscrypt = Security.getProvider("Conscrypt") != null;
        SSLContext tls = conscrypt ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        if (!conscrypt) tls.getSocketFactory().createSocket().close();
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("app.fleetdriver.example"), 443);
    }

    // ---------------------------------------------------------------- HTTP

    public static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        Object run(Req r, Matcher m) throws Exception;
    }

    private static final class Route {
        final boolean auth;
        final String method;
        final Pattern path;
        final Handler handler;

        Route(boolean auth, String method, String path, Handler handler) {
            this.auth = auth;
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(true, method, path, handler));
    }

    private void open(String method, String path, Handler handler) {
        routes.add(new Route(false, method, path, handler));
    }

    static final class Req {
        final RecordedRequest raw;
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        JSONObject driver;

        Req(RecordedRequest raw) {
            this.raw = raw;
            method = raw.getMethod();
            String full = raw.getPath();
            int q = full.indexOf('?');
            path = q < 0 ? full : full.substring(0, q);
            for (String pair : q < 0 ? new String[0] : full.substring(q + 1).split("&")) {
                int e = pair.indexOf('=');
                if (!pair.isEmpty()) query.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8),
                        e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
            }
            body = raw.getBody().readByteArray();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws JSONException {
            return text().trim().isEmpty() ? new JSONObject() : new JSONObject(text());
        }

        JSONArray array() throws JSONException {
            return new JSONArray(text());
        }
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(String.valueOf(body));
    }

    private static MockResponse error(int code, String message) {
        try {
            return json(code, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized MockResponse handle(RecordedRequest raw) {
        Req r = new Req(raw);
        try {
            String type = String.valueOf(raw.getHeader("Content-Type"));
            calls.add(new JSONObject().put("method", r.method).put("host", raw.getHeader("Host")).put("path", raw.getPath())
                    .put("body", type.startsWith("multipart") ? "<multipart>" : r.text()));
            if (r.path.equals("/pubsub/pubsub")) {
                return "websocket".equalsIgnoreCase(raw.getHeader("Upgrade"))
                        ? new MockResponse().withWebSocketUpgrade(new Socket()) : error(400, "websocket expected");
            }
            Map<String, String> before = r.method.equals("GET") ? null : snapshot();
            Object answer = route(r);
            if (before != null) publishChanged(before);
            if (answer instanceof MockResponse) return (MockResponse) answer;
            return json(200, answer);
        } catch (Fail f) {
            return error(f.code, f.getMessage());
        } catch (Exception e) {
            return error(400, "bad request: " + e);
        }
    }

    private Object route(Req r) throws Exception {
        boolean known = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            known = true;
            if (!r.method.matches(route.method)) continue;
            if (route.auth) {
                String id = access.get(String.valueOf(r.raw.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
                if (id == null) throw new Fail(401, "unauthorized");
                r.driver = store.driver(id);
            }
            return route.handler.run(r, m);
        }
        throw known ? new Fail(405, "method not allowed") : new Fail(404, "not found");
    }

    private Object file(String name) {
        byte[] bytes = store.files.get(name);
        if (bytes == null) throw new Fail(404, "not found");
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    /** A bare JSON array of stop ids, or an object holding "stop_ids". */
    private static JSONArray stopIds(Req r) throws JSONException {
        return r.text().trim().startsWith("[") ? r.array() : r.json().getJSONArray("stop_ids");
    }

    /** Multipart parts as {name, file name or null, data as ISO-8859-1}; the boundary comes from the header, as a server reads it. */
    private static List<String[]> parts(Req r) {
        String s = new String(r.body, StandardCharsets.ISO_8859_1), type = String.valueOf(r.raw.getHeader("Content-Type"));
        String boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim() : null;
        if (boundary == null) throw new Fail(400, "multipart body expected");
        List<String[]> parts = new ArrayList<>();
        for (String chunk : s.split(Pattern.quote("--" + boundary))) {
            int head = chunk.indexOf("\r\n\r\n"), skip = 4;
            if (head < 0) {
                head = chunk.indexOf("\n\n");
                skip = 2;
            }
            if (head < 0) continue;
            String headers = chunk.substring(0, head), data = chunk.substring(head + skip).replaceFirst("\r?\n$", "");
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            parts.add(new String[]{name.find() ? name.group(1) : "", file.find() ? file.group(1) : null, data});
        }
        return parts;
    }

    private List<String> uploads(Req r, String prefix) {
        List<String> urls = new ArrayList<>();
        for (String[] part : parts(r)) {
            if (part[1] != null) urls.add(store.file(prefix, part[1], part[2].getBytes(StandardCharsets.ISO_8859_1)));
        }
        if (urls.isEmpty()) throw new Fail(400, "no file in the request");
        return urls;
    }

    // ---------------------------------------------------------------- authentication

    private JSONObject session(JSONObject d) throws JSONException {
        return session(d, 1).put("role_id", d.getString("role_id"))
                .put("org_id", String.valueOf(store.data.getJSONObject("organisation").get("id"))).put("driver_id", d.getString("id"));
    }

    private JSONObject session(JSONObject d, int seq) throws JSONException {
        String token = "at-" + UUID.randomUUID(), refreshToken = "rt-" + UUID.randomUUID();
        access.put(token, d.getString("id"));
        refresh.put(refreshToken, new JSONObject().put("driver", d.get("id")).put("seq", seq));
        return new JSONObject().put("token", token).put("refresh_token", refreshToken).put("seq", seq);
    }

    private Object authenticate(Req r) throws JSONException {
        JSONObject b = r.json();
        if ("sms".equals(r.query.get("type"))) {
            JSONObject d = store.driverByPhone(b.optString("phone_number"));
            if (d == null) throw new Fail(400, "unknown phone number");
            return new JSONObject().put("token", code(d, "", b.getString("phone_number"), "login"));
        }
        if (!"password".equals(r.query.get("type"))) throw new Fail(400, "unknown type");
        JSONObject d = store.driverByEmail(b.optString("email"));
        if (d == null || !d.getString("password").equals(b.optString("password"))) throw new Fail(401, "invalid email or password");
        return session(d);
    }

    /** Refresh token and sequence for a new pair; the used refresh token is spent. */
    private Object refresh(Req r) throws JSONException {
        JSONObject b = r.json(), s = refresh.get(b.optString("token"));
        if (s == null || !Store.same(s.get("seq"), b.opt("seq"))) throw new Fail(401, "invalid refresh token");
        JSONObject d = store.driver(s.getString("driver"));
        String org = r.query.get("orgid"), role = r.query.get("roleid");
        if (org != null && !Store.same(org, store.data.getJSONObject("organisation").get("id"))) throw new Fail(401, "wrong organisation");
        if (role != null && !Store.same(role, d.get("role_id"))) throw new Fail(401, "wrong role");
        refresh.remove(b.optString("token"));
        return session(d, s.getInt("seq") + 1);
    }

    /** Makes a 4-digit code, "sends" it (prints it, keeps it for smsCode) and gives the token to confirm it with. */
    private String code(JSONObject d, String countryCode, String number, String kind) throws JSONException {
        String code = String.format("%04d", random.nextInt(10000)), token = "ct-" + UUID.randomUUID();
        pending.put(token, new JSONObject().put("driver", d.get("id")).put("country_code", countryCode).put("phone_number", number)
                .put("code", code).put("kind", kind));
        codes.put(countryCode + number, code);
        System.out.println("backend: SMS code for " + countryCode + number + ": " + code);
        return token;
    }

    private JSONObject redeem(JSONObject body, String kind) throws JSONException {
        JSONObject p = pending.get(body.optString("token"));
        if (p == null || !p.getString("kind").equals(kind) || !p.getString("code").equals(body.optString("code"))) {
            throw new Fail(401, "invalid code");
        }
        pending.remove(body.optString("token"));
        return p;
    }

    // ---------------------------------------------------------------- pub/sub

    private Map<String, String> snapshot() throws JSONException {
        Map<String, String> channels = new HashMap<>();
        for (Socket s : sockets) for (String c : s.channels) if (!channels.containsKey(c)) channels.put(c, payload(c));
        return channels;
    }

    /** {"a":"R","d":...}: the driver's stops, or the upcoming stop ({} when none). */
    private String payload(String channel) throws JSONException {
        String[] p = channel.split("/");
        Object d = p[2].equals("stops-with-breaks") ? store.stopsView(p[3], true) : store.upcoming(p[3], true);
        return new JSONObject().put("a", "R").put("d", d == null ? new JSONObject() : d).toString();
    }

    private void publishChanged(Map<String, String> before) throws JSONException {
        for (Map.Entry<String, String> e : before.entrySet()) {
            String now = payload(e.getKey());
            if (now.equals(e.getValue())) continue;
            String frame = new JSONObject().put("publication", new JSONObject().put("channel", e.getKey()).put("data", new JSONObject(now))).toString();
            for (Socket s : sockets) if (s.channels.contains(e.getKey())) s.ws.send(frame);
        }
    }

    /** One pub/sub connection: connect with the access token, subscribe to the driver's own channels. */
    private final class Socket extends WebSocketListener {
        private final Set<String> channels = new HashSet<>();
        private WebSocket ws;
        private String driver;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            sockets.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (Backend.this) {
                for (String line : text.split("\n")) if (!line.trim().isEmpty()) command(line);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            onMessage(webSocket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(this);
        }

        private void command(String line) {
            try {
                JSONObject c = new JSONObject(line), reply = new JSONObject();
                if (c.has("id")) reply.put("id", c.get("id"));
                if (c.has("connect")) {
                    driver = access.get(c.getJSONObject("connect").optString("token"));
                    if (driver == null) reply.put("error", new JSONObject().put("code", 401).put("message", "unauthorized"));
                    else reply.put("connect", new JSONObject().put("client", UUID.randomUUID().toString()));
                } else if (c.has("subscribe")) {
                    String channel = c.getJSONObject("subscribe").getString("channel");
                    String org = "org/" + store.data.getJSONObject("organisation").get("id") + "/";
                    if (driver != null && (channel.equals(org + "upcoming-stop-with-breaks/" + driver) || channel.equals(org + "stops-with-breaks/" + driver))) {
                        channels.add(channel);
                        reply.put("subscribe", new JSONObject().put("channel", channel));
                    } else {
                        reply.put("error", new JSONObject().put("code", driver == null ? 401 : 403)
                                .put("message", driver == null ? "unauthorized" : "permission denied")).put("channel", channel);
                    }
                } else {
                    reply.put("error", new JSONObject().put("code", 400).put("message", "unknown command"));
                }
                ws.send(reply.toString());
            } catch (JSONException e) {
                ws.send("{\"error\":{\"code\":400,\"message\":\"bad command\"}}");
            }
        }
    }
}
