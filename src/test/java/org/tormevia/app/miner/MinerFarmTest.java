/*
 * Runs the miner endpoints end to end against the shared test server. Each test makes a fresh user
 * with user(), which opens usdt and tormevia accounts and funds usdt from the node user. The test
 * then buys energy by sending usdt to MinerUtils.MINER_ADDRESS and reads the result back through
 * account() and balance(). Mining is driven by calling Miner.onTimer() directly, and the static
 * Miner.activeMinerAccountsByUserAddress map shows whether an account is still mining.
 */
package org.tormevia.app.miner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

@SuppressWarnings("unchecked")
class MinerFarmTest {

    /**
     * Starts the shared test server once for the class, before any helper posts to it.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A user with usdt and tormevia accounts and the given usdt. */
    static String[] user(String seed, double usdt) throws Exception {
        // The password is hashed from a fixed phrase plus the seed, so each seed always yields the
        // same address; every test passes its own seed so balances don't mix.
        String password = Utils.hash("slips miner " + seed);
        String address = Send.hashAddress(password);
        // A zero-amount send signed with tokenStartPass opens the account in each domain, and it
        // has to come before the usdt funding below reaches the address.
        for (String domain : new String[]{"usdt", "tormevia"})
            TestServer.post("mfm/send", "domain", domain, "to", address, "amount", 0, "pass", Send.tokenStartPass(domain, address, password));
        // Funds the new address from the node's user account, signed with that account's own pass.
        TestServer.post("mfm/send", "domain", "usdt", "from", NodeInit.USER_ADDRESS, "to", address, "amount", usdt,
                "pass", Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD));
        return new String[]{address, password};
    }

    /**
     * The domain may be null, as the tests pass when they only read gas, token or domains fields.
     */
    static Map<String, Object> account(String address, String domain) throws Exception {
        return TestServer.get("mfm-miner/account", "address", address, "domain", domain);
    }

    static double balance(Map<String, Object> minerAccount, String account) {
        // Picks one sub-account such as gas_account or token_account and casts its balance to
        // Double. An absent sub-account makes the chained get throw NullPointerException.
        return (Double) ((Map<String, Object>) minerAccount.get(account)).get("balance");
    }

    @Test
    void energyBoughtMinesEachMinuteAndIsWithdrawn() throws Exception {
        String[] user = user("a", 2);
        // Paying 1 usdt to the miner address credits the buyer's gas account with 1.0.
        TestServer.post("mfm/send", "domain", "usdt", "from", user[0], "to", MinerUtils.MINER_ADDRESS, "amount", 1,
                "pass", Send.tokenPass("usdt", user[0], user[1]));
        assertEquals(1.0, balance(account(user[0], null), "gas_account"));
        // A miner send to oneself adds 0.5, giving 1.5, and it is listed as a usdt transaction
        // whose first entry carries the 0.5.
        TestServer.post("mfm-miner/send", "from", user[0], "to", user[0], "amount", 0.5, "pass", Send.tokenPass("usdt", user[0], user[1]));
        assertEquals(1.5, balance(account(user[0], null), "gas_account"));
        List<Map<String, Object>> trans = (List<Map<String, Object>>) TestServer.get("mfm-miner/trans",
                "to", user[0], "address", user[0], "domain", "usdt").get("trans");
        assertEquals(0.5, trans.get(0).get("amount"));

        // Toggling tormevia on stores it in the account's domains field, which the mining tick
        // then uses.
        TestServer.post("mfm-miner/toggle_domain", "domain", "tormevia", "address", user[0]);
        Map<String, Object> mining = account(user[0], "tormevia");
        assertEquals("tormevia", ((Map<String, Object>) mining.get("miner_account")).get("domains"));
        // One timer tick mines one round for every active account, spending gas and crediting
        // tokens.
        new Miner().onTimer();
        Map<String, Object> mined = account(user[0], "tormevia");
        // the tariff and a mint's gas (Miner.gasForOneMinting)
        assertTrue(balance(mined, "gas_account") <= balance(mining, "gas_account") - 0.0004 + 1e-9);
        assertTrue(balance(mined, "token_account") > balance(mining, "token_account"));

        // Withdrawal moves the mined tormevia to the user's on-chain balance. An unknown domain
        // such as bitcoin is rejected with ContractException.
        TestServer.post("mfm-miner/withdrawal", "domain", "tormevia", "address", user[0]);
        assertTrue(Send.getBalanceOrZero("tormevia", user[0]) > 0);
        assertThrows(ContractException.class, () -> TestServer.post("mfm-miner/withdrawal", "domain", "bitcoin", "address", user[0]));

        // A second toggle of the same domain turns it off, and domains reads back as null.
        TestServer.post("mfm-miner/toggle_domain", "domain", "tormevia", "address", user[0]);
        assertEquals(null, ((Map<String, Object>) account(user[0], null).get("miner_account")).get("domains"));
    }

    @Test
    void anAccountStopsWhenItsEnergyRunsOut() throws Exception {
        // This user buys only 0.0001 of energy out of the 1 usdt.
        String[] user = user("b", 1);
        TestServer.post("mfm/send", "domain", "usdt", "from", user[0], "to", MinerUtils.MINER_ADDRESS, "amount", 0.0001,
                "pass", Send.tokenPass("usdt", user[0], user[1]));
        // the toggle pays the energy's last 0.0001
        TestServer.post("mfm-miner/toggle_domain", "domain", "tormevia", "address", user[0]);
        // The toggle puts the account in the active map, and the single tick below uses up its
        // energy and removes it.
        assertTrue(Miner.activeMinerAccountsByUserAddress.containsKey(user[0]));
        new Miner().onTimer();
        assertFalse(Miner.activeMinerAccountsByUserAddress.containsKey(user[0]));
    }

    @Test
    void energySentToAnotherUserKeepsTheirDomains() throws Exception {
        String[] payer = user("c", 1);
        // The receiver only has a derived address, with no accounts opened, when its domain is
        // toggled on.
        String other = Send.hashAddress(Utils.hash("slips miner d"));
        TestServer.post("mfm-miner/toggle_domain", "domain", "tormevia", "address", other);
        // Energy paid by someone else must not overwrite the receiver's toggled domains, as the
        // assertion below checks.
        TestServer.post("mfm-miner/send", "from", payer[0], "to", other, "amount", 0.5, "pass", Send.tokenPass("usdt", payer[0], payer[1]));
        assertEquals("tormevia", ((Map<String, Object>) account(other, null).get("miner_account")).get("domains"));
    }
}
