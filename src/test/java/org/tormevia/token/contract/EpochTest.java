/*
 * Runs one epoch of the epoch contract with NodeInit's user and a second participant funded here.
 * Both deposit tormevia at the epoch's reward address. A finish call with too low a stop balance
 * is refused. The accepted call pays out usdt in proportion to the deposits, returns the deposits
 * and opens the next epoch.
 */
package org.tormevia.token.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.tormevia.TestServer.send;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

@SuppressWarnings("unchecked")
class EpochTest {

    static final String[] USER = {NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD};

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void anEpochPaysItsParticipantsInProportion() throws Exception {
        // the user holds the tormevia that SimpleMiner mined at the start
        String password = Utils.hash("slips epoch participant");
        String[] other = {Send.hashAddress(password), password};
        // Both token accounts are opened at 0, so the participant can receive tormevia now and the
        // usdt payout later.
        for (String domain : new String[]{"usdt", "tormevia"})
            TestServer.post("mfm/send", "domain", domain, "to", other[0], "amount", 0, "pass", Send.tokenStartPass(domain, other[0], password));
        send("tormevia", USER[0], USER[1], other[0], 0.001);

        // 25 usdt go to the gas address, and then comes a finish call with stop balance 0, before
        // any deposit.
        send("usdt", USER[0], USER[1], EpochFinish.GAS_ADDRESS, 25);
        TestServer.post("mfm-contract/epoch_finish", "epoch_tormevia_stop_balance", 0);
        // The reward's to field is the address that both deposits are sent to.
        String epochAddress = (String) ((Map<String, Object>) TestServer.get("mfm-contract/epoch").get("reward")).get("to");
        send("tormevia", USER[0], USER[1], epochAddress, 0.003);
        // The deposits total 0.003 + 0.001 = 0.004 tormevia.
        send("tormevia", other[0], other[1], epochAddress, 0.001);

        ContractException refused = assertThrows(ContractException.class,
                () -> TestServer.post("mfm-contract/epoch_finish", "epoch_tormevia_stop_balance", 0.003));
        assertEquals("epoch is not finished", refused.getMessage());
        // The balance is read after the deposits, so the check below expects the refunded 0.003 on
        // top of it.
        double userTormevia = Send.getBalanceOrZero("tormevia", USER[0]);
        TestServer.post("mfm-contract/epoch_finish", "epoch_tormevia_stop_balance", 0.004);

        // The participant put in 0.001 of 0.004, a quarter, so it gets 10.1 / 4 usdt, and the
        // delta absorbs rounding.
        assertEquals(10.1 / 4, Send.getBalanceOrZero("usdt", other[0]), 0.0001);
        assertEquals(0.001, Send.getBalanceOrZero("tormevia", other[0]));
        assertEquals(userTormevia + 0.003, Send.getBalanceOrZero("tormevia", USER[0]), 1e-9);
        Map<String, Object> epoch = TestServer.get("mfm-contract/epoch");
        // epoch_number and reward.amount describe the epoch that the accepted finish opened.
        assertEquals(1.0, epoch.get("epoch_number"));
        assertEquals(10.201, ((Map<String, Object>) epoch.get("reward")).get("amount"));
    }
}
