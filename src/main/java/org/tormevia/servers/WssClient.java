/*
 * Maintains one outgoing WebSocket connection. The constructor builds the URI, start connects, and
 * a SocketListener passes each open event and text message to the Callback. A close while the
 * current client is still running leads to scheduleReconnect. stop sets the stopped flag and stops
 * the client so no retry follows. send writes to whatever sessions the current client has open.
 */
package org.tormevia.servers;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Keeps a single WebSocket connection to the host and reconnects one second after any close
 * that stop() did not make.
 */
public class WssClient {
    private WebSocketClient wsClient;
    private final URI wsUri;
    private final Callback callback;
    private final ClientUpgradeRequest upgradeRequest;
    /**
     * Volatile because reconnect threads read it while stop may set it from another thread.
     */
    private volatile boolean stopped;

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public WssClient(String host, Callback callback) throws Exception {
        this(host, callback, null);
        System.out.println("wss init " + wsUri);
    }

    public WssClient(String host, Callback callback, ClientUpgradeRequest upgradeRequest) throws Exception {
        // A host without a scheme gets one plus the /ws path: a host such as localhost:8080 gets
        // ws, any other host wss; any host containing "localhost" anywhere counts as local.
        if (!host.contains("://")) {
            if (host.contains("localhost")) {
                host = "ws://" + host + "/ws";
            } else {
                host = "wss://" + host + "/ws";
            }
        }
        wsUri = new URI(host);
        this.callback = callback;
        this.upgradeRequest = upgradeRequest;
    }

    public void start() throws Exception {
        stopped = false;
        // A failure of this first attempt is thrown to the caller, not retried.
        connect();
    }

    public void stop() throws Exception {
        stopped = true;
        if (wsClient != null) {
            wsClient.stop();
        }
    }

    /**
     * Each attempt runs on a new thread. A failed attempt schedules another with no limit, so
     * retries continue every second until one succeeds or stop() is called.
     */
    private void scheduleReconnect() {
        new Thread(() -> {
            try {
                Thread.sleep(1000); // фиксированная пауза
                if (!stopped) connect();
            } catch (Exception e) {
                System.err.println("reconnect failed: " + e.getMessage());
                scheduleReconnect();
            }
        }).start();
    }

    private void connect() throws Exception {
        System.out.println("attempting to connect " + wsUri + " "  + formatter.format(LocalDateTime.now()));
        if (wsClient != null) {
            // The old client is stopped while the field still points to it, so its closing session
            // sees a client that is no longer running and schedules no extra reconnect.
            wsClient.stop(); // старый клиент закрывается, ресурсы освобождаются
        }
        wsClient = new WebSocketClient();
        wsClient.setIdleTimeout(Duration.ofMinutes(5));
        wsClient.start();
        // get() blocks until the handshake completes, so a failed connection throws here and
        // reaches the retry in scheduleReconnect.
        wsClient.connect(new SocketListener(callback), wsUri, upgradeRequest).get();
    }

    public void send(String message) {
        try {
            // If start was never called, wsClient is null and the resulting exception is caught
            // and printed; the null callback makes each send fire-and-forget.
            for (Session session: wsClient.getOpenSessions()) {
                session.sendText(message, null);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Inner, not static, so its close handler can reach the owning client's wsClient and
     * scheduleReconnect.
     */
    @WebSocket
    public class SocketListener {

        private final Callback callback;

        public SocketListener(Callback callback) {
            this.callback = callback;
        }

        @OnWebSocketOpen
        public void OnWebSocketOpen(Session session) {
            callback.onOpen(session);
        }

        @OnWebSocketMessage
        public void onWebSocketText(Session session, String messageStr) {
            callback.onMessage(messageStr);
        }

        /**
         * Every close, whatever its status code, triggers a reconnect, unless stop() closed it.
         */
        @OnWebSocketClose
        public void OnWebSocketClose(int statusCode, String reason) {
            System.out.println("onClose " + reason);
            // isRunning is false once a client is stopping, which is how closes caused by stop()
            // or by connect() replacing the client are told apart.
            if (wsClient.isRunning()) scheduleReconnect();
        }
    }

    public interface Callback {
        void onOpen(Session session);

        void onMessage(String messageStr);
    }
}
