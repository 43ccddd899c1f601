/*
 * A pub/sub client over one OkHttp WebSocket that speaks the simplified JSON frames listed below;
 * unlike centrifuge-java, it ignores the Options it is given.
 */
package io.github.centrifugal.centrifuge;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Stand-in for centrifuge-java's Client (not served): a small pub/sub client over an OkHttp WebSocket.
 * Frames are JSON text, one per WebSocket message:
 *   client -> server  {"connect":{"token":"..."}}                           sent by connect()
 *                     {"subscribe":{"channel":"..."}}                       sent by Subscription.subscribe()
 *   server -> client  {"connect":{"client":"<id>"}}                         -> onConnect
 *                     {"error":{"code":401,"message":"..."}}               -> onDisconnect(reason = message), socket closed
 *                     {"subscribe":{"channel":"..."}}                       -> onSubscribeSuccess
 *                     {"error":{"code":403,"message":"..."},"channel":"..."} -> onSubscribeError
 *                     {"publication":{"channel":"...","data":<any JSON>}}   -> onPublish(UTF-8 bytes of data's JSON text)
 * Callbacks run on OkHttp's socket thread (off the main thread); a closed or failed socket -> onDisconnect.
 */
public class Client {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String url;
    private final EventListener listener;
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private String token;
    private WebSocket webSocket;

    public Client(String url, Options options, EventListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public synchronized void connect() {
        if (webSocket != null)
            return;
        webSocket = HTTP.newWebSocket(new Request.Builder().url(url).build(), new Frames());
        send("connect", "token", token);
    }

    public void disconnect() {
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
            webSocket = null;
        }
        if (socket == null)
            return;
        socket.close(1000, "clean disconnect");
        listener.onDisconnect(this, new DisconnectEvent("clean disconnect"));
    }

    /**
     * A second subscription to the same channel replaces the first in the map, where
     * centrifuge-java throws a duplicate-subscription exception instead.
     */
    public Subscription newSubscription(String channel, SubscriptionEventListener listener) {
        Subscription subscription = new Subscription(this, channel, listener);
        subscriptions.put(channel, subscription);
        return subscription;
    }

    void subscribe(Subscription subscription) {
        // The frame is sent only while a socket is open, so subscribing before connect() drops it,
        // whereas centrifuge-java sends the subscription once connected.
        send("subscribe", "channel", subscription.channel);
    }

    private synchronized void send(String frame, String key, String value) {
        if (webSocket == null)
            return;
        try {
            webSocket.send(new JSONObject().put(frame, new JSONObject().put(key, value)).toString());
        } catch (JSONException ignored) {
        }
    }

    private synchronized boolean isCurrent(WebSocket socket) {
        return socket == webSocket;
    }

    /**
     * After the socket is cleared, no reconnect is attempted, unlike centrifuge-java, which
     * retries with backoff.
     */
    private void lost(WebSocket socket, String reason) {
        synchronized (this) {
            if (socket != webSocket)
                return;
            webSocket = null;
        }
        listener.onDisconnect(this, new DisconnectEvent(reason));
    }

    private class Frames extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!isCurrent(socket))
                return;
            try {
                JSONObject frame = new JSONObject(text);
                if (frame.has("connect")) {
                    listener.onConnect(Client.this, new ConnectEvent());
                    return;
                }
                if (frame.has("error") && !frame.has("channel")) {
                    socket.close(1000, null);
                    lost(socket, frame.getJSONObject("error").optString("message"));
                    return;
                }
                String channel = frame.has("error") ? frame.getString("channel")
                        : frame.getJSONObject(frame.has("publication") ? "publication" : "subscribe").getString("channel");
                Subscription subscription = subscriptions.get(channel);
                if (subscription == null)
                    return;
                if (frame.has("error")) {
                    subscription.listener.onSubscribeError(subscription, new SubscribeErrorEvent(frame.getJSONObject("error").optString("message")));
                } else if (frame.has("subscribe")) {
                    subscription.listener.onSubscribeSuccess(subscription, new SubscribeSuccessEvent());
                } else {
                    Object data = frame.getJSONObject("publication").opt("data");
                    String json = data instanceof String ? JSONObject.quote((String) data) : String.valueOf(data);
                    subscription.listener.onPublish(subscription, new PublishEvent(json.getBytes(StandardCharsets.UTF_8)));
                }
            } catch (JSONException ignored) {
                // not a frame of this protocol
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
            lost(socket, reason);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            lost(socket, String.valueOf(t));
        }
    }
}
