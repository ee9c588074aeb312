/*
 * Cancels an open order and hands back what it still holds to its owner. A sell returns the unsold
 * amount and the proceeds already earned; a buy returns the unspent total and the amount already
 * bought. The order is marked 1 if it was partly filled and -1 if not, then queued through
 * setOrder for commit.
 */
package org.tormevia.app.exchange;

import org.tormevia.app.exchange.model.Order;
import org.tormevia.token.utils.Utils;

public class Cancel extends ExchangeUtils {
    @Override
    public void run() {
        cancel(getLongRequired("order_id"));
    }

    public void cancel(long order_id) {
        Order order = getOrderCached(order_id);
        if (order == null) {
            Utils.error("order is not found");
            return;
        }
        // Any nonzero status means the order is finished, and its id is dropped from activeOrders
        // so it is no longer offered.
        if (order.status != 0) {
            activeOrders.remove(order_id);
            Utils.error("order already finished");
            return;
        }


        String orderbook_address = order.domain;

        double amountToGet;
        double totalToGet;

        if (order.is_sell == 1) {// sell
            amountToGet = Utils.round(order.amount - order.amount_filled);
            totalToGet   = Utils.round(order.total_filled);
            order.status = totalToGet > 0 ? 1 : -1;
        } else {
            // For example, a buy with total 100, of which 40 is filled for 2 units, gets back 60
            // usdt and 2 units and ends with status 1.
            totalToGet = Utils.round(order.total - order.total_filled);
            amountToGet   = Utils.round(order.amount_filled);
            order.status = amountToGet > 0 ? 1 : -1;
        }

        if (totalToGet > 0) {
            Place.balanceSend("usdt", orderbook_address, order.address, totalToGet);
        }
        if (amountToGet > 0) {
            Place.balanceSend(order.domain, orderbook_address, order.address, amountToGet);
        }

        setOrder(order);
    }
}
