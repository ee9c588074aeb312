package org.tormevia.app.deposit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.exchange.bot.HedgeBot;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

/**
 * Needs the stand-in stubs/Stub.java at the settings' address (TestServer starts it).
 */
class DepositTest {

    static final List<String> WRAPPED = List.of("usdt", "tron", "bitcoin", "ethereum", "binancecoin", "the-open-network");
    static String stub;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        stub = Settings.get("deposit", "trongrid_url");
        Request.post(stub + "/stub/reset", Request.map());
    }

    // Two payments per chain land in one scan: TronGrid and toncenter list them newest first.
    @Test
    void paymentsToALockedAddressCreditTheLockingUserOnce() throws Exception {
        String password = Utils.hash("deposit test user");
        String address = Send.hashAddress(password);
        for (String domain : WRAPPED) {
            // An amount of 0 only opens the user's account in this domain, so that it can be
            // credited later.
            TestServer.post("mfm/send", "domain", domain, "to", address, "amount", 0, "pass", Send.tokenStartPass(domain, address, password));
            Map<?, ?> lock = (Map<?, ?>) TestServer.get("mfm-deposit/deposit_address_block", "domain", domain, "address", address).get("lock");
            // The lock endpoint must report this user as the holder of the address just blocked.
            assertEquals(address, ((Map<?, ?>) TestServer.get("mfm-deposit/lock", "domain", domain).get("lock")).get("user_address"));
            // The two payments sum to 0.623456, and the wait and the assertion expect 0.6234, four
            // decimals of that sum.
            for (double amount : new double[]{0.5, 0.123456}) {
                Request.post(stub + "/stub/pay", Request.map("chain", domain, "address", lock.get("deposit_address"), "amount", amount));
            }
        }
        // Bitcoin scans each minute, the others every 10-12 s: they have scanned again by the time it is done
        long deadline = System.currentTimeMillis() + 150_000;
        // One 150 s deadline is shared by all chains, so a slow chain shortens the wait left for
        // the ones after it.
        for (String domain : WRAPPED) {
            while (Send.getBalanceOrZero(domain, address) < 0.6234 && System.currentTimeMillis() < deadline) Thread.sleep(1000);
        }
        for (String domain : WRAPPED) {
            // The domain is the assertion message, so a failure names the chain that was not
            // credited.
            assertEquals(0.6234, Send.getBalanceOrZero(domain, address), domain);
        }
        // The bitcoin address is still locked by the test user, so another user asking for it is
        // refused.
        assertEquals("address is busy", assertThrows(ContractException.class,
                () -> TestServer.get("mfm-deposit/deposit_address_block", "domain", "bitcoin", "address", NodeInit.USER_ADDRESS)).getMessage());
    }

    @Test
    void hedgeBotRatesComeFromThePriceService() throws Exception {
        Request.post(stub + "/stub/price", Request.map("id", "bitcoin", "usd", 60000));
        new HedgeBot().onTimer();
        assertEquals(60000, HedgeBot.rates.get("bitcoin"));
    }
}
