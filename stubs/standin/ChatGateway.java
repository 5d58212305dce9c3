/*
 * Stand-in for the chat gateway: a WebSocket server on 127.0.0.1, reached through a TLS socket
 * that relays each connection to it. It authenticates a daemon whose DaemonAuth names a did/token
 * pair that it was given (AUTH_OK, else AUTH_FAIL), answers each Heartbeat with HEARTBEAT_PONG,
 * and pushes INCOMING_MESSAGE envelopes to the daemons authenticated as a DID. It keeps every
 * frame it received, once it has answered it.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGateway extends WebSocketServer {

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> authenticated = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private ServerSocket tls;
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public ChatGateway() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts listening and returns the TLS port. */
    public int open() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway did not start");
        tls = Tls.serverContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!tls.isClosed()) {
                try {
                    Socket outer = tls.accept();
                    Socket inner = new Socket(InetAddress.getLoopbackAddress(), getPort());
                    relay(outer.getInputStream(), inner.getOutputStream(), outer, inner);
                    relay(inner.getInputStream(), outer.getOutputStream(), outer, inner);
                } catch (IOException ignored) {
                    // closed by stop(), or one connection failed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return tls.getLocalPort();
    }

    /** Copies bytes one way until either side ends, then closes both sockets. */
    private static void relay(InputStream from, OutputStream to, Socket outer, Socket inner) {
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = from.read(buffer)) != -1; ) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
                // the other direction closed the sockets
            }
            try { outer.close(); } catch (IOException ignored) {}
            try { inner.close(); } catch (IOException ignored) {}
        });
        pump.setDaemon(true);
        pump.start();
    }

    @Override
    public void stop() throws InterruptedException {
        try { tls.close(); } catch (IOException ignored) {}
        super.stop();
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
            received.add(frame);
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
