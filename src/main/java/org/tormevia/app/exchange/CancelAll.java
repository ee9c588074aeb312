/*
 * Cancels each active order of one address in one domain using Cancel's per-order logic; a failure
 * on one order is printed and the loop moves on to the rest.
 */
package org.tormevia.app.exchange;

import java.util.List;

import org.tormevia.app.exchange.model.Order;
import org.tormevia.token.utils.Request;

public class CancelAll extends Cancel {

    @Override
    public void run() {
        String domain = getRequired("domain");
        String address = getAddress("address");

        List<Order> orders = Place.ordersActive(domain, address);
        for (Order order : orders) {
            try {
                cancel(order.order_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void request(String domain, String address) {
        new CancelAll().run("", Request.map(
                "domain", domain,
                "address", address
        ));
    }
}
