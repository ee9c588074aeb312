/*
 * Tests WebSocket push channels. Clients are built with client(), which subscribes on each open.
 * WssServer.channels is polled to see which channels have subscribers, and received messages pile
 * up in queues that receive() filters by channel and recipient. The first test uses the main
 * server's port. The second runs a bare Jetty server on a free port and stops and restarts it, to
 * check reconnection and that a stopped client stays gone.
 */
package org.tormevia.servers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.exchange.LiquidityBot;
import org.tormevia.app.exchange.Place;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

class WsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void subscribersGetTheirChannelsUntilTheyLeave() throws Exception {
        // The main HTTP port from the settings, 80 when unset, is where /ws is served.
        String host = "localhost:" + Settings.getInteger("http", "port", 80);
        String password = Utils.hash("ws test user"), address = Send.hashAddress(password), domain = "wstest";
        BlockingQueue<Map<String, Object>> mine = new LinkedBlockingQueue<>(), all = new LinkedBlockingQueue<>();
        // One client follows only its own account. The other follows every transaction plus a
        // channel that goes away when that client stops.
        WssClient accountClient = client(host, mine, "account:" + address);
        WssClient allClient = client(host, all, "transactions", "account:ws-test-closed");
        // Sends must wait until both subscriptions are registered, or the first messages could be
        // missed.
        await(() -> WssServer.channels.containsKey("account:" + address)
                && WssServer.channels.containsKey("account:ws-test-closed"));

        // Opening the account in a new domain with 1000 makes a transaction to the address, seen
        // on both the account channel and transactions.
        TestServer.post("mfm/send", "domain", domain, "to", address, "amount", 1000,
                "pass", Send.tokenStartPass(domain, address, password));
        assertNotNull(receive(mine, "account:" + address, address));
        assertNotNull(receive(all, "transactions", address));

        // After the unsubscribe the channel has no subscriber left, so the next transaction
        // reaches the shared client but not mine within 300 ms.
        accountClient.send("{\"unsubscribe\": \"account:" + address + "\"}");
        await(() -> !WssServer.channels.containsKey("account:" + address));
        TestServer.post("mfm/send", "domain", "usdt", "to", address, "amount", 0,
                "pass", Send.tokenStartPass("usdt", address, password));
        assertNotNull(receive(all, "transactions", address));
        assertNull(mine.poll(300, TimeUnit.MILLISECONDS));

        // Stopping the client must drop its channels. The 1.5 s wait shows it doesn't reconnect
        // afterwards.
        allClient.stop();
        await(() -> !WssServer.channels.containsKey("account:ws-test-closed"));
        Thread.sleep(1500);
        assertFalse(WssServer.channels.containsKey("account:ws-test-closed"), "a stopped client came back");

        // starts the domain's bot, whose timer refreshes the order book once it has usdt
        accountClient.send("{\"subscribe\": \"orderbook:" + domain + "\"}");
        // The orderbook subscription creates the domain's liquidity bot. Giving that bot 1 usdt
        // makes its timer publish an order book.
        await(() -> LiquidityBot.liquidityBots.containsKey(domain));
        String bot = LiquidityBot.liquidityBots.get(domain).bot_address;
        Place.incBalance("usdt", bot, 1d);
        assertNotNull(receive(mine, "orderbook:" + domain, null));
        Place.incBalance("usdt", bot, -1d); // back to idle: with usdt and no tokens it throws each second
        accountClient.stop();
    }

    @Test
    void clientConnectsAgainAfterTheServerRestarts() throws Exception {
        int port;
        // Port 0 picks a free port, and the socket is closed so Jetty can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Server server = wsServer(port);
        BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
        WssClient client = client("localhost:" + port, received, "ws-test-restart");
        await(() -> WssServer.channels.containsKey("ws-test-restart"));
        // Stopping the server must remove the client's channel.
        server.stop();
        await(() -> !WssServer.channels.containsKey("ws-test-restart"));

        // The same port is reused, so the client reconnects and its onOpen subscribes again.
        server = wsServer(port);
        await(() -> WssServer.channels.containsKey("ws-test-restart"));
        // A broadcast after the restart must reach the reconnected client.
        WssServer.broadcast("ws-test-restart", Request.map("x", "1"));
        assertNotNull(receive(received, "ws-test-restart", null));

        // stopped while it retries, it stays stopped
        server.stop();
        await(() -> !WssServer.channels.containsKey("ws-test-restart"));
        // Stopped while retrying, the client must not reconnect even when the server is back for
        // 2.5 s.
        client.stop();
        server = wsServer(port);
        Thread.sleep(2500);
        assertFalse(WssServer.channels.containsKey("ws-test-restart"), "a stopped client came back");
        server.stop();
    }

    // subscribes to the channels on each open
    private static WssClient client(String host, BlockingQueue<Map<String, Object>> received, String... channels) throws Exception {
        WssClient client = new WssClient(host, new WssClient.Callback() {
            public void onOpen(Session session) {
                // Runs on every open, reconnects included, so subscriptions come back after a
                // restart.
                for (String channel : channels) session.sendText("{\"subscribe\": \"" + channel + "\"}", null);
            }

            public void onMessage(String message) {
                received.add(Utils.parseMap(message));
            }
        });
        client.start();
        return client;
    }

    // the next message of the channel (about a transaction to the address, if given) within 5 seconds
    private static Map<String, Object> receive(BlockingQueue<Map<String, Object>> received, String channel, String to) throws Exception {
        // Each wait lasts up to 5 seconds and starts again after every skipped message. Messages
        // for other channels or recipients are dropped, and null means the queue stayed empty for
        // 5 seconds.
        for (Map<String, Object> message; (message = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (channel.equals(message.get("channel"))
                    && (to == null || to.equals(((Map<?, ?>) message.get("data")).get("to")))) return message;
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Checks every 100 ms and fails after 100 tries, about 10 seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    // /ws alone, served by WssServer as in HttpServer
    private static Server wsServer(int port) throws Exception {
        // Serves only /ws, with each connection handled by a new WssServer built with null.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        // WebSocket support has to be set up on the context before the servlet that uses it is
        // added.
        JettyWebSocketServletContainerInitializer.configure(context, null);
        context.addServlet(new ServletHolder(new JettyWebSocketServlet() {
            @Override
            protected void configure(JettyWebSocketServletFactory factory) {
                factory.addMapping("/", (request, response) -> new WssServer(null));
            }
        }), "/ws");
        server.setHandler(context);
        server.start();
        return server;
    }
}
