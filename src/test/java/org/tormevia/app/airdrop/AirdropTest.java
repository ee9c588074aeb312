/*
 * Checks the airdrop flow against the shared test server. A holder funds an airdrop of the
 * "adtest" token from its own balance, and the airdrop then shows in both get and list. A user
 * claims the reward once, and a second claim is refused without paying again.
 */
package org.tormevia.app.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.tormevia.TestServer.openAccount;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

class AirdropTest {

    @Test
    void airdropIsAddedListedAndRewardedOnce() throws Exception {
        TestServer.start();
        // The address is derived from the password hash, so the holder can sign sends with the
        // same string that made its address.
        String password = Utils.hash("airdrop test holder");
        String holder = Send.hashAddress(password);
        String user = Send.hashAddress(Utils.hash("airdrop test user"));
        // The first call for a new domain creates the token, which puts the whole 1000 supply on
        // the holder.
        openAccount("adtest", holder, password, 1000);
        // This only opens an empty account so that the reward has somewhere to land; its "x"
        // password is never used afterwards.
        openAccount("adtest", user, "x", 0);

        TestServer.post("mfm-airdrop/add", "domain", "adtest", "address", holder, "amount", "100", "reward", "10",
                "pass", Send.tokenPass("adtest", holder, password), "telegram", "adtest_channel", "language", "en");
        Map<String, Object> airdrop = (Map<String, Object>) TestServer.get("mfm-airdrop/get", "domain", "adtest").get("airdrop");
        assertEquals("adtest_channel", airdrop.get("telegram"));
        // The 100 put into the airdrop leaves the holder's balance: 1000 - 100 = 900.
        assertEquals(900.0, Send.getBalance("adtest", holder));
        List<Map<String, Object>> list = (List<Map<String, Object>>) TestServer.get("mfm-airdrop/list").get("airdrops");
        // The list is filtered by domain because the server, and so the list, is shared with every
        // other test in the run.
        assertEquals(1, list.stream().filter(a -> "adtest".equals(a.get("domain"))).count());

        TestServer.post("mfm-airdrop/reward", "domain", "adtest", "address", user);
        assertEquals(10.0, Send.getBalance("adtest", user));
        assertThrows(RuntimeException.class, () -> TestServer.post("mfm-airdrop/reward", "domain", "adtest", "address", user));
        // The balance is still one reward of 10, so the refused second claim paid nothing.
        assertEquals(10.0, Send.getBalance("adtest", user));
    }
}
