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

    static String password;
    static String address;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        password = Utils.hash("mint test user");
        address = Send.hashAddress(password);
        openAccount("usdt", address, password, 0);
        openAccount("tormevia", address, password, 0);
        send("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD, address, 1);
    }

    Map<String, Object> mint(Object nonce) throws Exception {
        return TestServer.post("mfm-contract/mint20", "domain", "tormevia", "nonce", "" + nonce,
                "gas_address", address, "gas_pass", Send.tokenPass("usdt", address, password));
    }

    @Test
    void validNoncePaysRewardForGas() throws Exception {
        Map<String, Object> before = TestServer.get("mfm-contract/mining_info", "domain", "tormevia");
        double bank = (Double) ((Map<String, Object>) before.get("bank")).get("balance");
        double reward = Mint.calcMintRewardPerMin("tormevia", new Mint20().getPercentInYear());

        mint(Miner.calcNonceByTariff("tormevia", 1));

        Map<String, Object> after = TestServer.get("mfm-contract/mining_info", "domain", "tormevia");
        assertNotEquals(before.get("last_hash"), after.get("last_hash"));
        assertEquals(Utils.round(bank - reward), ((Map<String, Object>) after.get("bank")).get("balance"));
        assertEquals(reward, Send.getBalance("tormevia", address));
        assertEquals(1 - 0.0003, Send.getBalance("usdt", address));
        assertEquals(reward, Send.getToken("tormevia").mint_reward);
    }

    @Test
    void wrongNonceIsRefused() throws Exception {
        mint(Miner.calcNonceByTariff("tormevia", 1));
        Long difficulty = Contract.dataGetLong("mining/tormevia/difficulty");
        String lastHash = Contract.dataGet("mining/tormevia/last_hash");
        long nonce = 0;
        while (new BigInteger(Utils.hash(lastHash + "tormevia" + nonce), 16).mod(BigInteger.valueOf(difficulty)).signum() == 0) nonce++;
        long wrong = nonce;
        assertEquals("invalid nonce", assertThrows(RuntimeException.class, () -> mint(wrong)).getMessage());
    }
}
