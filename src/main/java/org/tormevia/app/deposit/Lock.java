/*
 * Returns the current lock on a token's deposit address, taken from the a key of the token's
 * delegate string, without creating or changing anything.
 */
package org.tormevia.app.deposit;

import java.util.Map;

import org.tormevia.app.deposit.model.AddressLock;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;

public class Lock extends Get {

    class Response extends Get.Response {
        AddressLock lock;
    }

    @Override
    public Response get() {
        var domain = getRequired("domain");
        Token token = Send.getToken(domain);
        Map<String, String> query = Request.parseQuery(token.delegate);
        String depositAddress = query.get("a");
        // Null when no lock exists; an expired lock is returned as stored, since its deadline is
        // not compared here.
        var lock = DepositUtils.locksByDepositAddress.get(depositAddress);
        var response = new Response();
        response.lock = lock;
        return response;
    }


}
