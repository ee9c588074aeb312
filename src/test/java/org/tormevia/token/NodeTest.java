/*
 * Exercises the node's token, account, transfer, search and chart routes on the shared test
 * server. Setup runs once for the class: it opens a usdt account for a fixed user and sends it 7
 * usdt from NodeInit's user. The tests use that account through ADDRESS and PASSWORD. JSON answers
 * arrive as nested maps and lists, which the two cast helpers unpack, and the tests expect numbers
 * in them as Double.
 */
package org.tormevia.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tormevia.TestServer.openAccount;
import static org.tormevia.TestServer.send;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.charts.Chart;
import org.tormevia.charts.ChartBuilder;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

class NodeTest {

    static final String PASSWORD = Utils.hash("node test user");
    /**
     * The address is derived from the password by Send.hashAddress, and the tests pass both when
     * opening, sending and signing.
     */
    static final String ADDRESS = Send.hashAddress(PASSWORD);

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        openAccount("usdt", ADDRESS, PASSWORD, 0);
        send("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD, ADDRESS, 7);
    }

    /**
     * Only the Map type is checked at runtime, not its key and value types, so a wrong element
     * type surfaces later as ClassCastException.
     */
    static Map<String, Object> map(Map<String, Object> answer, String key) {
        return (Map<String, Object>) answer.get(key);
    }

    static List<Map<String, Object>> list(Map<String, Object> answer, String key) {
        return (List<Map<String, Object>>) answer.get(key);
    }

    @Test
    void tokenInfoAnswersUsdt() throws Exception {
        assertEquals("usdt", map(TestServer.get("mfm-token/token", "domain", "usdt"), "token").get("domain"));
    }

    @Test
    void fundedAccountShowsInAccountRoutes() throws Exception {
        assertEquals(ADDRESS, map(TestServer.get("mfm-token/account", "domain", "usdt", "address", ADDRESS), "account").get("address"));

        // In this class ADDRESS has only its usdt account until nodetest is opened below, so the
        // first entry is expected to be usdt.
        Map<String, Object> account = list(TestServer.get("mfm-token/accounts", "address", ADDRESS), "accounts").get(0);
        assertEquals("usdt", map(account, "token").get("domain"));

        // Opened with 1000 on a domain that no other account here uses, ADDRESS is that token's
        // largest holder and heads its top list.
        openAccount("nodetest", ADDRESS, PASSWORD, 1000);
        assertEquals(ADDRESS, list(TestServer.get("mfm-token/accounts_top", "domain", "nodetest"), "accounts").get(0).get("address"));

        List<Map<String, Object>> trans = list(TestServer.get("mfm-token/trans", "address", ADDRESS), "trans");
        // The last entry is expected to be the setup's 7 usdt from NodeInit's user, and the tran
        // route then finds it by its next_hash.
        Map<String, Object> tran = trans.get(trans.size() - 1);
        assertEquals(NodeInit.USER_ADDRESS, tran.get("from"));
        assertEquals(7.0, map(TestServer.get("mfm-token/tran", "next_hash", tran.get("next_hash")), "tran").get("amount"));
    }

    @Test
    void sendRules() throws Exception {
        String other = Send.hashAddress(Utils.hash("node test other"));
        openAccount("usdt", other, "x", 0);

        // A pass built from a wrong password is refused as access denied, even for an amount the
        // balance covers.
        assertEquals("access denied", assertThrows(RuntimeException.class, () -> TestServer.post("mfm/send",
                "domain", "usdt", "from", ADDRESS, "to", other, "amount", "1",
                "pass", Send.tokenPass("usdt", ADDRESS, "wrong password"))).getMessage());
        // 1000 is far above the 7 held.
        assertEquals("balance is not enough", assertThrows(RuntimeException.class,
                () -> send("usdt", ADDRESS, PASSWORD, other, 1000)).getMessage());
        assertEquals("account exists", assertThrows(RuntimeException.class,
                () -> openAccount("usdt", other, "x", 0)).getMessage());
        // 0.00001 has five decimal places, one more than the allowed four.
        assertEquals("max amount decimals is 4", assertThrows(RuntimeException.class,
                () -> send("usdt", ADDRESS, PASSWORD, other, 0.00001)).getMessage());

        send("usdt", ADDRESS, PASSWORD, other, 2);
        // Only the last send of 2 went through: 7 from setup minus 2 leaves 5, and other, opened
        // at 0, now holds 2.
        assertEquals(5.0, Send.getBalance("usdt", ADDRESS));
        assertEquals(2.0, Send.getBalance("usdt", other));
    }

    @Test
    void tokenIsMadeWithItsWrappedNetwork() throws Exception {
        String address = Send.hashAddress("node wrap user");
        // A send with no from to a domain that has no token creates the token, so the whole 100
        // becomes its supply.
        TestServer.post("mfm/send", "domain", "nodewrap", "to", address, "amount", "100", "n", "nodewrap_net",
                "pass", Send.tokenStartPass("nodewrap", address, "x"));
        assertEquals(100.0, Send.getToken("nodewrap").supply);
    }

    @Test
    void searchFindsTokenByPrefix() throws Exception {
        assertEquals("usdt", list(TestServer.get("mfm-token/search", "search_text", "us"), "tokens").get(0).get("domain"));
    }

    @Test
    void chartAnswersCandles() throws Exception {
        // Earlier sends in the run count as token transactions, so the hourly chart is expected to
        // have candles and a positive value.
        Map<String, Object> chart = TestServer.get("mfm-chart/chart", "app", "tokens", "key", "trans_count", "period_name", "H");
        assertFalse(list(chart, "candles").isEmpty());
        assertTrue((Double) chart.get("value") > 0);
    }

    @Test
    void totalsByPeriodAddUp() {
        // Each ChartBuilder tracks one event in the day period and commits it, so two commits on a
        // key used nowhere else here give a high of 2.
        for (int i = 0; i < 2; i++) new ChartBuilder().trackEventTotalByPeriod("tokens", "node_test_total", "D").commit();
        assertEquals(2, Chart.getChartLastCandle("tokens", "node_test_total", "D").high);
    }
}
