/*
 * Tests the mint100 contract on one token. Setup opens usdt and selenium accounts for one user and
 * gives it 1 usdt to pay gas. The mint helper posts a nonce together with a pass for that usdt.
 * One test predicts the reward with the contract's own formula and checks the bank, token and gas
 * balances. The other raises the difficulty above 1 and then searches for a nonce that must be
 * refused.
 */
package org.tormevia.token.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.tormevia.TestServer.openAccount;
import static org.tormevia.TestServer.send;

import java.math.BigInteger;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.miner.Miner;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

class MintTest {

    // no timer of the server mints selenium
    static final String DOMAIN = "selenium";
    /**
     * Set once by setup and shared by both tests.
     */
    static String password;
    static String address;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        password = Utils.hash("mint test user");
        address = Send.hashAddress(password);
        openAccount("usdt", address, password, 0);
        openAccount(DOMAIN, address, password, 0);
        send("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD, address, 1);
    }

    /**
     * The nonce is posted as a string, whatever its type.
     */
    Map<String, Object> mint(Object nonce) throws Exception {
        return TestServer.post("mfm-contract/mint100", "domain", DOMAIN, "nonce", "" + nonce,
                "gas_address", address, "gas_pass", Send.tokenPass("usdt", address, password));
    }

    @Test
    void validNoncePaysRewardForGas() throws Exception {
        Map<String, Object> before = TestServer.get("mfm-contract/mining_info", "domain", DOMAIN);
        double bank = (Double) ((Map<String, Object>) before.get("bank")).get("balance");
        // The expected reward comes from Mint.calcMintRewardPerMin with Mint100's yearly percent.
        double reward = Mint.calcMintRewardPerMin(DOMAIN, new Mint100().getPercentInYear());
        double tokens = Send.getBalance(DOMAIN, address), gas = Send.getBalance("usdt", address);

        // This asks for a nonce at difficulty 1.
        mint(Miner.calcNonceByTariff(DOMAIN, 1));

        Map<String, Object> after = TestServer.get("mfm-contract/mining_info", "domain", DOMAIN);
        assertNotEquals(before.get("last_hash"), after.get("last_hash"));
        // The bank loses exactly the reward and the user gains it, and both sides are compared
        // after Utils.round.
        assertEquals(Utils.round(bank - reward), ((Map<String, Object>) after.get("bank")).get("balance"));
        assertEquals(Utils.round(tokens + reward), Send.getBalance(DOMAIN, address));
        // Gas for one mint is 0.0003 usdt.
        assertEquals(Utils.round(gas - 0.0003), Send.getBalance("usdt", address));
        assertEquals(reward, Send.getToken(DOMAIN).mint_reward);
    }

    @Test
    void wrongNonceIsRefused() throws Exception {
        // a second mint within the minute raises the difficulty above 1
        mint(Miner.calcNonceByTariff(DOMAIN, 1));
        mint(Miner.calcNonceByTariff(DOMAIN, 1));
        Long difficulty = Contract.dataGetLong("mining/" + DOMAIN + "/difficulty");
        String lastHash = Contract.dataGet("mining/" + DOMAIN + "/last_hash");
        long nonce = 0;
        while (new BigInteger(Utils.hash(lastHash + DOMAIN + nonce), 16).mod(BigInteger.valueOf(difficulty)).signum() == 0) nonce++;
        long wrong = nonce;
        assertEquals("invalid nonce", assertThrows(RuntimeException.class, () -> mint(wrong)).getMessage());
    }
}
