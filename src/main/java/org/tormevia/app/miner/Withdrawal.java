/*
 * Derives the miner password and address from the user address the same way Miner does, reads the
 * miner's balance in the domain, and sends all of it with a token pass built from that password.
 */
package org.tormevia.app.miner;

import org.tormevia.servers.model.Post;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

/**
 * Sends the whole balance of the user's miner account in the given domain back to the user.
 */
public class Withdrawal extends Post {

    @Override
    public void run() {

        String domain = getRequired("domain");
        String address = getRequired("address");

        String minerPassword = Utils.hash(MinerUtils.MINER_PASSWORD + address);
        String minerAddress = Send.hashAddress(minerPassword);
        double balance = Send.getBalanceOrZero(domain, minerAddress);

        // A zero balance, which getBalanceOrZero also gives when nothing is found, is refused so
        // no empty transfer is sent.
        if (balance == 0) {
            Utils.error("balance is zero");
        }

        Send.request(domain, minerAddress, address, balance, Send.tokenPass(domain, minerAddress, minerPassword), null);
    }

    public void commit() {
    }

    public static void request(String domain, String address) {

        new Withdrawal().run(null, Request.map("domain", domain, "address", address));

    }

}
