/*
 * Checks the exchange end to end through the shared test server. Each test makes its own token and
 * users from fixed seeds and funds them in usdt from the node's own user. Orders are placed over
 * HTTP and then backed by a deposit sent to the domain's liquidity bot. The tests then assert
 * fills, balances, the order book, charts and broadcasts. The later tests drive the bots by
 * calling onTimer directly and compare the bot balances before and after.
 */
package org.tormevia.app.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.exchange.bot.CanalBot;
import org.tormevia.app.exchange.bot.HedgeBot;
import org.tormevia.app.exchange.bot.LiquidityPump;
import org.tormevia.app.exchange.bot.MinerBot;
import org.tormevia.app.exchange.bot.PricePump;
import org.tormevia.app.exchange.bot.SelfCostBot;
import org.tormevia.app.exchange.model.Order;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

/**
 * The JSON answers are untyped maps, so the casts to lists and maps below are unchecked.
 */
@SuppressWarnings("unchecked")
class ExchangeTest {

    /**
     * The node's own account, which is the source of the usdt that every test user is given.
     */
    static final String[] USER = {NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD};

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * The same seed always gives the same address and password, so each test's users are fixed.
     */
    static String[] user(String seed) {
        String password = Utils.hash("exchange test " + seed);
        return new String[]{Send.hashAddress(password), password};
    }

    /** A token of supply held by holder, and usdt/token accounts for the others, each with usdt. */
    static void token(String domain, double supply, String[] holder, String[]... others) throws Exception {
        // The first send for a new domain creates the token and puts the whole supply on the
        // holder.
        TestServer.post("mfm/send", "domain", domain, "to", holder[0], "amount", supply,
                "pass", Send.tokenStartPass(domain, holder[0], holder[1]));
        for (String[] u : others) {
            for (String d : new String[]{"usdt", domain})
                TestServer.post("mfm/send", "domain", d, "to", u[0], "amount", 0, "pass", Send.tokenStartPass(d, u[0], u[1]));
            // Each non-holder starts with 50 usdt, which the balance checks below count from.
            send("usdt", USER, u[0], 50);
        }
        // The holder also needs a usdt account, so that it can be paid for what it sells.
        TestServer.post("mfm/send", "domain", "usdt", "to", holder[0], "amount", 0, "pass", Send.tokenStartPass("usdt", holder[0], holder[1]));
    }

    static void send(String domain, String[] from, String to, double amount) throws Exception {
        TestServer.post("mfm/send", "domain", domain, "from", from[0], "to", to, "amount", amount,
                "pass", Send.tokenPass(domain, from[0], from[1]));
    }

    static String bot(String domain) throws Exception {
        // The bot address for the domain comes back with any user's order list, so the node user's
        // list is used to read it.
        return (String) TestServer.get("mfm-exchange/user_orders", "domain", domain, "address", USER[0]).get("bot_address");
    }

    /** A post_limit order, then its deposit to the bot, as a user places one. */
    static void order(String domain, String[] u, boolean sell, double price, double amount, double total) throws Exception {
        TestServer.post("mfm-exchange/place", "order_type", "post_limit", "domain", domain, "is_sell", sell ? 1 : 0,
                "price", price, "amount", amount, "total", total, "address", u[0]);
        // A sell deposits the token amount and a buy deposits the usdt total; for example, buying
        // 10 at 2 sends 20 usdt.
        send(sell ? domain : "usdt", u, bot(domain), sell ? amount : total);
    }

    static List<Map<String, Object>> orders(String domain, String[] u, String kind) throws Exception {
        return (List<Map<String, Object>>) TestServer.get("mfm-exchange/user_orders", "domain", domain, "address", u[0]).get(kind);
    }

    static double bal(String domain, String address) {
        return Send.getBalanceOrZero(domain, address);
    }

    static Map<String, Object> tokenInfo(String domain) throws Exception {
        return (Map<String, Object>) TestServer.get("mfm-token/token", "domain", domain).get("token");
    }

    static boolean waitFor(BooleanSupplier check) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, then checks once more to give the result.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) Thread.sleep(100);
        return check.getAsBoolean();
    }

    @Test
    void postLimitOrdersWaitForDepositsFillAndArePaidBack() throws Exception {
        String d = "ex-trade";
        String[] s = user("trade seller"), b = user("trade buyer");
        token(d, 1000, s, b);
        String bot = bot(d);
        // The address the orders endpoint returns is the one registered for this domain's
        // liquidity bot.
        assertEquals(LiquidityBot.liquidityBots.get(d).bot_address, bot);

        TestServer.post("mfm-exchange/place", "order_type", "post_limit", "domain", d, "is_sell", 1,
                "price", 2, "amount", 10, "total", 20, "address", s[0]);
        // Until its deposit arrives, a post_limit order is not active.
        assertTrue(orders(d, s, "active").isEmpty());
        send(d, s, bot, 10);
        assertEquals(1, orders(d, s, "active").size());

        order(d, b, false, 2, 10, 20);
        // The buy of 10 at 2 fills the whole sell, so neither order stays active.
        assertTrue(orders(d, s, "active").isEmpty());
        assertEquals(20.0, orders(d, s, "history").get(0).get("total_filled"));
        assertEquals(10.0, orders(d, b, "history").get(0).get("amount_filled"));
        // Seller: 1000 - 10 = 990 tokens and 0 + 20 usdt. Buyer: 50 - 20 = 30 usdt and 10 tokens.
        assertEquals(990, bal(d, s[0]));
        assertEquals(20, bal("usdt", s[0]));
        assertEquals(10, bal(d, b[0]));
        assertEquals(30, bal("usdt", b[0]));
        // what was paid out on chain is no longer on the exchange
        assertEquals("from user balance is not enough", assertThrows(ContractException.class, () -> TestServer.post(
                "mfm-exchange/place", "domain", d, "is_sell", 0, "price", 2, "amount", 10, "total", 20, "address", s[0])).getMessage());
    }

    @Test
    void tradesMoveChartsTokenTopAndPriceBroadcasts() throws Exception {
        String d = "ex-market";
        String[] s = user("market seller"), b = user("market buyer");
        token(d, 1000, s, b);
        // The listener appends on the client's thread while the test reads, hence a concurrent
        // list.
        List<String> got = new CopyOnWriteArrayList<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(TestServer.url("ws").replace("http", "ws")), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
                        got.add(text.toString());
                        // The default onText asks for the next message, so without this call no
                        // later frame would arrive.
                        return WebSocket.Listener.super.onText(w, text, last);
                    }
                }).join();
        // One subscription is to this token's price channel and one to the channel for all prices.
        ws.sendText("{\"subscribe\":\"price:" + d + "\"}", true).join();
        ws.sendText("{\"subscribe\":\"price\"}", true).join();
        // The pause lets both subscriptions register before the trade that should be broadcast.
        Thread.sleep(300);

        // 8 tokens at 2.5 make a total of 20, which the chart volume and volume24 must show.
        order(d, s, true, 2.5, 8, 20);
        order(d, b, false, 2.5, 8, 20);

        assertEquals(2.5, TestServer.get("mfm-chart/chart", "app", "exchange", "key", d + "_price", "period_name", "M").get("value"));
        assertEquals(20.0, TestServer.get("mfm-chart/chart", "app", "exchange", "key", d + "_volume", "period_name", "M").get("value"));
        assertEquals(2.5, tokenInfo(d).get("price"));
        assertEquals(20.0, tokenInfo(d).get("volume24"));
        // The trailing comma matches this exact domain in the maps' text, not a longer domain that
        // starts with it.
        assertTrue(TestServer.get("mfm-token/search", "top", "volume24").get("tokens").toString().contains("domain=" + d + ","));
        // Broadcasts arrive asynchronously, so each one is polled for.
        assertTrue(waitFor(() -> got.stream().anyMatch(m -> m.contains("\"price:" + d + "\"") && m.contains("2.5"))));
        assertTrue(waitFor(() -> got.stream().anyMatch(m -> m.contains("\"channel\": \"price\"") && m.contains("\"" + d + "\""))));
        ws.abort();

        // the token's 24h change counts the new price at once
        order(d, s, true, 3, 2, 6);
        order(d, b, false, 3, 2, 6);
        // A new trade at 3 against the earlier 2.5 is a 24h change of (3 - 2.5) / 2.5 × 100 = 20.
        assertEquals(20.0, (Double) tokenInfo(d).get("price24"), 1e-9);
    }

    @Test
    void cancelReturnsWhatWasNotFilledAndOrderbookAccumulates() throws Exception {
        String d = "ex-cancel";
        String[] s = user("cancel seller"), b = user("cancel buyer");
        token(d, 100, s, b);
        // The seller offers 4 at 3 and 6 at 4. The buy of 2 at 3 fills 2 of the first, and the buy
        // of 5 at 1 matches nothing.
        order(d, s, true, 3, 4, 12);
        order(d, s, true, 4, 6, 24);
        order(d, b, false, 3, 2, 6);
        order(d, b, false, 1, 5, 5);

        Map<String, Object> book = TestServer.get("mfm-exchange/orderbook", "domain", d);
        // Sell levels accumulate: 2 left at 3, then 2 + 6 = 8 at 4, and 2 / 8 = 25 percent.
        assertEquals("[{price=3.0, amount=2.0, percent=25.0}, {price=4.0, amount=8.0, percent=100.0}]", book.get("sell").toString());
        assertEquals("[{price=1.0, amount=5.0, percent=100.0}]", book.get("buy").toString());

        // This is the order at 3 with 2 of its 4 filled.
        Order partly = Place.ordersActive(d, s[0]).stream().filter(o -> o.price == 3).findFirst().get();
        TestServer.post("mfm-exchange/cancel", "order_id", "" + partly.order_id);
        // The seller had 100 - 4 - 6 = 90 tokens, and the cancel returns the 2 unfilled: 92. The 6
        // usdt is 2 × 3 from the fill.
        assertEquals(92, bal(d, s[0]));
        assertEquals(6, bal("usdt", s[0]));
        TestServer.post("mfm-exchange/cancel_all", "domain", d, "address", s[0]);
        TestServer.post("mfm-exchange/cancel_all", "domain", d, "address", b[0]);
        // cancel_all returns the 6 tokens of the order at 4, making 98. The buyer's 50 - 6 - 5 =
        // 39 usdt gets back the unfilled 5, making 44.
        assertEquals(98, bal(d, s[0]));
        assertEquals(44, bal("usdt", b[0]));
        // Both of the buyer's orders end in its history, the cancelled one at 1 first.
        assertEquals(List.of(1.0, 3.0), orders(d, b, "history").stream().map(o -> o.get("price")).toList());
        assertEquals("[]", TestServer.get("mfm-exchange/orderbook", "domain", d).get("sell").toString());
    }

    @Test
    void liquidityAddFundsTheBotThatKeepsABookAroundTheMarket() throws Exception {
        String d = "ex-liquidity";
        String[] s = user("liquidity seller"), b = user("liquidity buyer"), p = user("provider"), poor = user("poor");
        token(d, 1000, s, b, p, poor);
        // This trade of 1 at 2 sets the market price that the liquidity is added around.
        order(d, s, true, 2, 1, 2);
        order(d, b, false, 2, 1, 2);
        send(d, s, p[0], 100);
        String bot = bot(d);

        TestServer.get("mfm-exchange/liquidity_add", "domain", d, "address", p[0], "gas_amount", 10,
                "gas_pass", Send.tokenPass("usdt", p[0], p[1]), "token_pass", Send.tokenPass(d, p[0], p[1]));
        // Adding 10 usdt takes tokens at the price of 2, that is 10 / 2 = 5. The provider keeps 50
        // - 10 = 40 usdt and 100 - 5 = 95 tokens, and the bot gets the 5 tokens.
        assertEquals(40, bal("usdt", p[0]));
        assertEquals(95, bal(d, p[0]));
        assertEquals(5, bal(d, bot));
        // With its 50 usdt the poor user cannot pay 1000 of gas, and paying 10 needs 5 tokens it
        // does not hold.
        for (String[] lack : new String[][]{{"1000", "gas not enough"}, {"10", "token not enough"}}) {
            assertEquals(lack[1], assertThrows(ContractException.class, () -> TestServer.get("mfm-exchange/liquidity_add",
                    "domain", d, "address", poor[0], "gas_amount", lack[0],
                    "gas_pass", Send.tokenPass("usdt", poor[0], poor[1]), "token_pass", Send.tokenPass(d, poor[0], poor[1]))).getMessage());
        }
        assertBookAround(d, 2);
    }

    static void assertBookAround(String d, double price) throws Exception {
        // The bot builds its book on its own schedule, so the test waits until both sides have a
        // level.
        assertTrue(waitFor(() -> {
            try {
                Map<String, Object> book = TestServer.get("mfm-exchange/orderbook", "domain", d);
                return !((List<?>) book.get("sell")).isEmpty() && !((List<?>) book.get("buy")).isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        Map<String, Object> book = TestServer.get("mfm-exchange/orderbook", "domain", d);
        for (String side : new String[]{"sell", "buy"})
            for (Map<String, Object> level : (List<Map<String, Object>>) book.get(side))
                assertEquals(price, (Double) level.get("price"), price * 0.03, side + " " + level);
    }

    @Test
    void newTokensBotQuotesItsUsdtPerToken() throws Exception {
        String d = "ex-new";
        String[] h = user("new holder");
        token(d, 1000, h);
        // a waiting order that this deposit does not match
        TestServer.post("mfm-exchange/place", "order_type", "post_limit", "domain", d, "is_sell", 1,
                "price", 1, "amount", 7, "total", 7, "address", h[0]);
        // This deposit of 20 does not match the order of 7, so it funds the bot rather than the
        // order.
        send(d, h, bot(d), 20);
        send("usdt", USER, bot(d), 10);
        // The bot quotes the usdt it holds per token: 10 / 20 = 0.5.
        assertBookAround(d, 0.5);
    }

    @Test
    void wrappedTokenBookFollowsHedgeRate() throws Exception {
        String d = "ex-wrapped", delegate = "mfm/send?n=ex-wrapped&a=ex-wrapped";
        String[] h = user("wrapped holder");
        TestServer.post("mfm/send", "domain", d, "to", h[0], "amount", 100, "delegate", delegate,
                "pass", Send.tokenStartPass(d, h[0], h[1]));
        // The rate is set straight in the hedge table, and the wrapped token's book must follow it
        // rather than any trade.
        HedgeBot.rates.put(d, 7.0);
        String bot = bot(d);
        // The tokens reach the bot through the token's delegate path instead of a plain send.
        Send.request(delegate, d, h[0], bot, 10, Send.tokenPass(d, h[0], h[1]), null);
        send("usdt", USER, bot, 5);
        assertBookAround(d, 7);
    }

    @Test
    void restartedLiquidityBotRefundsUnfinishedTrades() throws Exception {
        String d = "ex-restart";
        String[] s = user("restart seller"), b = user("restart buyer");
        token(d, 100, s, b);
        order(d, s, true, 5, 4, 20);
        order(d, s, true, 6, 6, 36);
        order(d, b, false, 1, 3, 3);
        // The seller had 100 - 4 - 6 = 90 tokens in orders, and the buyer 50 - 3 = 47 usdt.
        assertEquals(90, bal(d, s[0]));
        assertEquals(47, bal("usdt", b[0]));

        // each user's last unfinished deposit goes back
        new LiquidityBot(d);
        // Only the later deposit of 6 comes back, giving 96, while the deposit of 4 stays. The
        // buyer gets its 3 usdt back and holds no tokens.
        assertEquals(96, bal(d, s[0]));
        assertEquals(50, bal("usdt", b[0]));
        assertEquals(0, bal(d, b[0]));
    }

    @Test
    void botsTradeOnceFunded() throws Exception {
        // This is the node's own token, which already has bots, unlike the tokens made above.
        String d = "tormevia";
        String[] s = user("bots seller"), b = user("bots buyer");
        for (String[] u : new String[][]{s, b}) {
            for (String dd : new String[]{"usdt", d})
                TestServer.post("mfm/send", "domain", dd, "to", u[0], "amount", 0, "pass", Send.tokenStartPass(dd, u[0], u[1]));
        }
        send(d, USER, s[0], 0.0001);
        send("usdt", USER, b[0], 1);
        // A trade of 0.0001 at 100, total 0.01, gives the bots a market price.
        order(d, s, true, 100, 0.0001, 0.01);
        order(d, b, false, 100, 0.0001, 0.01);
        String bot = LiquidityBot.liquidityBots.get(d).bot_address;

        LiquidityPump pump = new LiquidityPump(d, 10);
        send("usdt", USER, pump.bot_address, 10);
        send(d, USER, pump.bot_address, 0.01);
        double botGas = bal("usdt", bot), botTokens = bal(d, bot);
        pump.onTimer();
        // One timer tick of the pump moves 1 usdt and 0.01 tokens onto the liquidity bot.
        assertEquals(botGas + 1, bal("usdt", bot), 1e-9);
        assertEquals(botTokens + 0.01, bal(d, bot), 1e-9);
        assertBookAround(d, 100);

        // The address is derived from CanalBot.SEED and the domain, so that it can be funded
        // before the bot runs.
        String canal = Send.hashAddress(Utils.hash(CanalBot.SEED + " " + d));
        send("usdt", USER, canal, 1);
        new CanalBot(d).onTimer();
        // Of the 1 usdt, 0.02 went into orders, which the next line finds active.
        assertEquals(0.98, bal("usdt", canal));
        assertFalse(orders(d, new String[]{canal}, "active").isEmpty());

        SelfCostBot selfCost = new SelfCostBot(d);
        send(d, USER, selfCost.bot_address, 0.001);
        selfCost.onTimer();
        // The bot sells 0.0001 of its 0.001 tokens and keeps 0.0009, and its first order in
        // history is a sell.
        assertEquals(0.0009, bal(d, selfCost.bot_address));
        assertEquals(1.0, orders(d, new String[]{selfCost.bot_address}, "history").get(0).get("is_sell"));

        PricePump pricePump = PricePump.bots.get(d);
        send("usdt", USER, pricePump.bot_address, 2);
        pricePump.onTimer();
        assertTrue(bal("usdt", pricePump.bot_address) < 2);
        String[] pumpUser = {pricePump.bot_address};
        // After one tick the price pump has at least one order, active or already in its history.
        assertFalse(orders(d, pumpUser, "active").isEmpty() && orders(d, pumpUser, "history").isEmpty());

        MinerBot miner = new MinerBot(d);
        send("usdt", USER, miner.bot_address, 0.5);
        miner.onTimer();
        // The miner bot spends all of its 0.5 usdt, and its miner account then lists the domain.
        assertEquals(0, bal("usdt", miner.bot_address));
        Map<String, Object> account = (Map<String, Object>) TestServer.get("mfm-miner/account", "address", miner.bot_address).get("miner_account");
        assertTrue(account.get("domains").toString().contains(d));
    }
}
