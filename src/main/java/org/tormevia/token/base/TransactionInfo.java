/*
 * Looks a transaction up by its next_hash in Send.transByHash; an unknown hash yields a response
 * whose tran is null.
 */
package org.tormevia.token.base;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Transaction;

public class TransactionInfo extends Get {

    class Response extends Get.Response {
        public Transaction tran;
    }

    @Override
    public Get.Response get() {
        String nextHash = getRequired("next_hash");

        Response response = new Response();

        response.tran = Send.transByHash.get(nextHash);
        return response;
    }
}
