/*
 * Stand-in for the chat gateway: a TLS WebSocket server on 127.0.0.1. It authenticates a daemon
 * whose DaemonAuth names a did/token pair that it was given (AUTH_OK, else AUTH_FAIL), answers
 * each Heartbeat with HEARTBEAT_PONG, and pushes INCOMING_MESSAGE envelopes to the daemons
 * authenticated as a DID. It keeps every frame it received.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGateway extends WebSocketServer {

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> authenticated = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public ChatGateway() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Tls.serverContext()));
    }

    /** Starts listening and returns the port. */
    public int open() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway did not start");
        return getPort();
    }

    /** A daemon token that the gateway accepts for this DID. */
    public void allow(String did, String token) {
        tokens.put(did, token);
    }

    public int authenticatedCount() {
        return authenticated.size();
    }

    /** Sends an INCOMING_MESSAGE frame with this envelope to every daemon authenticated as did. */
    public void push(String did, JSONObject envelope) throws JSONException {
        JSONObject frame = new JSONObject()
            .put("event", "INCOMING_MESSAGE")
            .put("data", new JSONObject().put("envelope", envelope));
        authenticated.forEach((conn, who) -> {
            if (who.equals(did)) conn.send(frame.toString());
        });
    }

    /** Closes every connection from the gateway's side. */
    public void dropAll() {
        for (WebSocket conn : getConnections()) conn.close(1001, "gateway restart");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject frame = new JSONObject(message);
            received.add(frame);
            JSONObject data = frame.optJSONObject("data");
            switch (frame.optString("action")) {
                case "DaemonAuth": {
                    String did = data != null ? data.optString("did") : "";
                    String token = data != null ? data.optString("daemon_token") : "";
                    if (!token.isEmpty() && token.equals(tokens.get(did))) {
                        authenticated.put(conn, did);
                        conn.send(new JSONObject().put("event", "AUTH_OK").put("mode", "daemon").toString());
                    } else {
                        conn.send(new JSONObject().put("event", "AUTH_FAIL").put("reason", "invalid_daemon_token").toString());
                    }
                    break;
                }
                case "Heartbeat":
                    conn.send(new JSONObject().put("event", "HEARTBEAT_PONG").toString());
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            conn.close(1003, "frames are JSON");
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        authenticated.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
