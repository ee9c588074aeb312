/*
 * Lists an address's transactions through Send.getTrans, optionally narrowed to one domain and
 * receiver, and attaches each transaction's token.
 */
package org.tormevia.token.base;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Transaction;
import org.tormevia.token.utils.Utils;

public class Transactions extends Get {

    class Response extends Get.Response {
        List<Transaction> trans;
    }

    @Override
    public Get.Response get() {
        String address = getAddress("address");
        String domain = getString("domain");
        String to = getString("to");

        Long offset = getLong("offset");
        Long size = getLong("size", 20l);

        if (offset != null && offset < 0) {
            Utils.error("offset less than zero");
        }

        // Sizes up to 1000 pass here, but getTrans caps them at 100.
        if (size != null && size > 1000) {
            Utils.error("size is too big");
        }

        List<Transaction> transactions = Send.getTrans(domain, address, to, offset, size);
        List<Transaction> result = new ArrayList<>();
        for (Transaction transaction : transactions) {
            // Zero-amount transactions, such as registrations and key changes, are dropped, so a
            // page may hold fewer than size entries.
            if(transaction.amount > 0) {
                transaction.token = Send.getToken(transaction.domain);
                result.add(transaction);
            }
        }

        Response response = new Response();
        response.trans = result;
        return response;
    }
}
