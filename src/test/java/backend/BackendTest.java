/*
 * Drives the Backend from start() over real HTTPS and WebSocket connections inside the Robolectric
 * JVM and checks its answers end to end. One Backend serves every test in the class, so tokens and
 * stop states carry over between tests. The call helper sends one JSON request and returns its
 * status and body. login performs the password login that the other checks build on.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend stand-in answers the app's calls by host name over HTTPS, inside the Robolectric JVM. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Started once for the whole class; its state is not reset between tests.
     */
    private static Backend backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        backend.shutdown();
    }

    /**
     * Returns {status code as text, body}. token and body are optional, and a null token sends no
     * Authorization header.
     */
    private static String[] call(String method, String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream on error codes, so a 4xx or 5xx body is
        // read from the error stream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[]{String.valueOf(c.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    private static JSONObject login() throws Exception {
        String[] r = call("POST", "https://app.fleet-portal.example/api/v2/authenticate?type=password", null,
                "{\"email\":\"driver@fendatro.example\",\"password\":\"drive123\"}");
        assertEquals("200", r[0]);
        return new JSONObject(r[1]);
    }

    @Test
    public void loginRefreshAndTokenChecks() throws Exception {
        assertEquals("401", call("POST", "https://app.fleet-portal.example/api/v2/authenticate?type=password", null,
                "{\"email\":\"driver@fendatro.example\",\"password\":\"wrong\"}")[0]);
        JSONObject auth = login();
        assertEquals("3", auth.getString("role_id"));
        // An unknown token is refused with 401.
        assertEquals("401", call("GET", "https://app.fleetdriver.example/api/v2/mobile-app/details", "nope", null)[0]);
        String[] details = call("GET", "https://app.fleetdriver.example/api/v2/mobile-app/details", auth.getString("token"), null);
        assertEquals("Nordlys Transport AS", new JSONObject(details[1]).getString("company_name"));

        // After expireTokens the login token is refused. The same details path on another host
        // gives the same answer, so token state is shared across hosts.
        backend.expireTokens();
        assertEquals("401", call("GET", "https://app.fleetdesk.example/api/v2/mobile-app/details", auth.getString("token"), null)[0]);
        // The refresh body pairs the refresh token with the seq from login, while orgid and roleid
        // go in the query.
        String refresh = "{\"token\":\"" + auth.getString("refresh_token") + "\",\"seq\":" + auth.getInt("seq") + "}";
        String[] renewed = call("POST", "https://app.tms.example/api/v2/authenticate/refresh?orgid=7&roleid=3", null, refresh);
        assertEquals("200", renewed[0]);
        // Sending the same body again is refused, so a refresh token with its seq works only once.
        assertEquals("401", call("POST", "https://app.tms.example/api/v2/authenticate/refresh?orgid=7&roleid=3", null, refresh)[0]);
        // The token from the refresh response opens the details again.
        assertEquals("200", call("GET", "https://app.fleetdesk.example/api/v2/mobile-app/details",
                new JSONObject(renewed[1]).getString("token"), null)[0]);
    }

    @Test
    public void stopStatusChangesTheUpcomingStopAndIsPublished() throws Exception {
        String token = login().getString("token");
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // The listener queues frames, and poll waits up to five seconds for each one. poll returns
        // null on timeout, which fails the test at the next call.
        WebSocket ws = new OkHttpClient().newWebSocket(
                new Request.Builder().url("wss://dispatch.fleet-service.example/pubsub/pubsub?format=protobuf").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(text);
                    }
                });
        // The connect frame comes first and carries the login token. Its reply mentions client,
        // and only after that is the subscribe sent.
        ws.send("{\"connect\":{\"token\":\"" + token + "\"}}");
        assertTrue(frames.poll(5, TimeUnit.SECONDS).contains("client"));
        ws.send("{\"subscribe\":{\"channel\":\"org/7/stops-with-breaks/42\"}}");
        assertTrue(frames.poll(5, TimeUnit.SECONDS).startsWith("{\"subscribe\""));

        String upcoming = "https://app.tms-host.example/api/v2/mobile-app/stops/upcoming?includeBreaks=true";
        // Before the change, the upcoming list holds stops 101 and 102.
        assertEquals("[101,102]", new JSONObject(call("GET", upcoming, token, null)[1]).getJSONArray("stop_ids").toString());
        String arrive = "{\"new_status\":\"arrived\",\"stops\":[{\"stop_id\":201,\"packages\":[]}],\"stop_ids\":[201]}";
        assertEquals("200", call("POST", "https://app.fleetroute.example/api/v2/mobile-app/stops/batch", token, arrive)[0]);
        // A second, identical arrive gets an illegal action error body, so each status step is
        // accepted once.
        assertEquals("{\"error\":\"illegal action\"}", call("POST", "https://app.fleetroute.example/api/v2/mobile-app/stops/batch", token, arrive)[1]);
        // Marking 201 as arrived makes it the upcoming stop.
        assertEquals("[201]", new JSONObject(call("GET", upcoming, token, null)[1]).getJSONArray("stop_ids").toString());

        // The status change is pushed to the subscribed channel, and its data.d array must equal,
        // as serialised JSON, the stop list that the REST call returns.
        JSONObject published = new JSONObject(frames.poll(5, TimeUnit.SECONDS)).getJSONObject("publication");
        assertEquals("org/7/stops-with-breaks/42", published.getString("channel"));
        JSONArray stops = published.getJSONObject("data").getJSONArray("d");
        String listed = call("GET", "https://dispatch.fleet-service.example/api/v2/mobile-app/stops?includeBreaks=true", token, null)[1];
        assertEquals(new JSONArray(listed).toString(), stops.toString());
        ws.close(1000, null);
    }

    @Test
    public void directionsFollowTheRequestedCoordinates() throws Exception {
        DirectionsRoute route = MapboxDirections.builder().accessToken("pk.test")
                .origin(Point.fromLngLat(10.7520, 59.9127)).destination(Point.fromLngLat(10.8073, 59.9226))
                .build().executeCall().body().routes().get(0);
        // The distance must be 3300 m within 100 m. The geometry, decoded at precision 6, must
        // have its second point at the destination's longitude.
        assertEquals(3300, route.distance(), 100);
        assertEquals(10.8073, LineString.fromPolyline(route.geometry(), 6).coordinates().get(1).longitude(), 1e-6);
    }
}
