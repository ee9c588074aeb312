/*
 * Handles a request to reserve a token's deposit address for one user for a limited time. The
 * deposit address and network code come from the a and n keys of the token's delegate string, the
 * shape the scanners build as CONTRACT; a missing or expired lock is replaced by a fresh one for
 * the caller, and that network's checker in Deposit is restarted.
 */
package org.tormevia.app.deposit;

import java.time.Duration;
import java.util.Map;

import org.tormevia.app.Deposit;
import org.tormevia.app.deposit.model.AddressLock;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class DepositAddressLock extends Get {

    class Response extends Get.Response{
        AddressLock lock;
    }

    @Override
    public Response get() {
        var domain = getRequired("domain");
        var address = getAddress("address");
        Token token = Send.getToken(domain);
        Map<String, String> query = Request.parseQuery(token.delegate);
        String depositAddress = query.get("a");

        AddressLock addressLock = DepositUtils.locksByDepositAddress.get(depositAddress);
        if (addressLock == null || addressLock.deadline < currentTimeSec()) {
            // Deadline is in epoch seconds, e.g. now 1,000,000 gives 1,000,000 + 1,800 = 1,001,800
            // for the 30-minute window.
            long deadline = currentTimeSec() + Duration.ofMinutes(DepositUtils.DEADLINE_MINUTES).getSeconds();
            addressLock = new AddressLock(depositAddress, address, deadline);
            DepositUtils.locksByDepositAddress.put(depositAddress, addressLock);

            String network = query.get("n");
            if (network.equals("t")) {
                Deposit.tronUsdtChecker.restart();
            }
            if (network.equals("trx")) {
                Deposit.tronTrxChecker.restart();
            }
            if (network.equals("b")) {
                Deposit.bitcoinChecker.restart();
            }
            if (network.equals("e")) {
                Deposit.ethereumChecker.restart();
            }
            if (network.equals("n")) {
                Deposit.bnbChecker.restart();
            }
            if (network.equals("o")) {
                Deposit.tonChecker.restart();
            }
        }

        // An unexpired lock held by another user ends in the address-busy error; an unexpired lock
        // of the same caller is returned without extending its deadline.
        if (!addressLock.user_address.equals(address)){
            Utils.error("address is busy");
        }

        var response = new Response();
        response.lock = addressLock;
        return response;
    }

    private long currentTimeSec(){
        return System.currentTimeMillis() / 1000;
    }
}
