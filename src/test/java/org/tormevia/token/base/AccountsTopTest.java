/*
 * Fills the top list of a fresh token beyond its size, then makes the last-opened empty account
 * the largest holder. It checks that this account moves to the head of the capped list, with the
 * original holder second.
 */
package org.tormevia.token.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.token.utils.Utils;

class AccountsTopTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFullTopTakesInANewLargestHolder() throws Exception {
        String domain = "slipstop";
        String password = Utils.hash("slips top holder");
        String holder = Send.hashAddress(password);
        // The holder starts slipstop with its whole supply of 1000.
        TestServer.post("mfm/send", "domain", domain, "to", holder, "amount", 1000, "pass", Send.tokenStartPass(domain, holder, password));
        String last = null;
        // Eleven zero-balance accounts plus the holder make 12, more than the 10 the top list
        // shows.
        for (int i = 0; i < 11; i++) {
            String accountPassword = Utils.hash("slips top " + i);
            last = Send.hashAddress(accountPassword);
            TestServer.post("mfm/send", "domain", domain, "to", last, "amount", 0, "pass", Send.tokenStartPass(domain, last, accountPassword));
        }
        // Sending 600 leaves last with 600 and the holder with 400, so the two swap places at the
        // top.
        TestServer.post("mfm/send", "domain", domain, "from", holder, "to", last, "amount", 600, "pass", Send.tokenPass(domain, holder, password));

        List<Map<String, Object>> top = (List<Map<String, Object>>) TestServer.get("mfm-token/accounts_top", "domain", domain).get("accounts");
        assertEquals(10, top.size());
        assertEquals(last, top.get(0).get("address"));
        assertEquals(holder, top.get(1).get("address"));
    }
}
