/*
 * Shared base for exchange actions that buffers order changes per instance and applies them on
 * commit. Actions read orders through getOrderCached, which prefers this instance's pending change
 * and otherwise copies the active order, and they write changes back with setOrder. commit settles
 * the buffered orders first and then runs the parent Send commit. Static maps hold the
 * process-wide active orders, waiting orders and balances, and a chain keeps finished order
 * history per domain and address.
 */
package org.tormevia.app.exchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.tormevia.app.exchange.model.Order;
import org.tormevia.gdb.BigChain;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

public abstract class ExchangeUtils extends Send {
    public static final String APP = "exchange";

    /**
     * Per instance rather than shared, and cleared at the end of each commit.
     */
    private final Map<Long, Order> newOrders = new HashMap<>();
    private static final BigChain<Order> historyOrders = new BigChain<>(APP, "historyOrders", Order.class);
    public final static Map<String, Double> balances = new HashMap<>();
    public final static Map<String, List<Order>> waitOrders = new ConcurrentHashMap<>();
    public final static Map<Long, Order> activeOrders = new ConcurrentHashMap<>();

    void setOrder(Order order) {
        newOrders.put(order.order_id, order);
    }

    protected Order getOrderCached(long order_id) {
        Order order = newOrders.get(order_id);
        if (order == null) {
            order = activeOrders.get(order_id);
            if (order != null) {
                // A copy, so edits stay out of activeOrders until commit stores them.
                order = new Order(order);
            }

        }
        return order;
    }

    @Override
    public void commit() {
        commitOrders();
        super.commit();
    }

    private void commitOrders() {
        for (Order order : newOrders.values()) {
            // Status 1 or -1 means finished: payouts are sent and the order leaves activeOrders.
            // Any other status is stored as active.
            if (order.status == 1 || order.status == -1) {
                // The bot's own orders skip payout and history but are still removed from
                // activeOrders.
                if (!LiquidityBot.isLiquidityBotAddress(order.domain, order.address)) {
                    double amountToGet = 0;
                    double totalToGet = 0;
                    if (order.is_sell == 1) {// sell
                        amountToGet = Utils.round(order.amount - order.amount_filled);
                        totalToGet = Utils.round(order.total_filled);
                    } else if (order.is_sell == 0) {
                        totalToGet = Utils.round(order.total - order.total_filled);
                        amountToGet = Utils.round(order.amount_filled);
                    }

                    // The payout comes from the domain's liquidity bot account, signed with the
                    // bot's own password.
                    String bot_password = LiquidityBot.liquidityBots.get(order.domain).bot_password;
                    String bot_address = LiquidityBot.liquidityBots.get(order.domain).bot_address;
                    // what is paid out on chain leaves the user's exchange balance
                    if (totalToGet > 0) {
                        Send.request("usdt", bot_address, order.address, totalToGet, Send.tokenPass("usdt", bot_address, bot_password), null);
                        Place.incBalance("usdt", order.address, -totalToGet);
                    }

                    if (amountToGet > 0) {
                        Send.request(order.domain, bot_address, order.address, amountToGet, Send.tokenPass(order.domain, bot_address, bot_password), null);
                        Place.incBalance(order.domain, order.address, -amountToGet);
                    }
                    historyOrders.addLast(order.domain + ":" + order.address, order);
                }
                activeOrders.remove(order.order_id);
            } else {
                activeOrders.put(order.order_id, order);
            }
        }
        newOrders.clear();
    }


    public static List<Order> ordersHistory(String domain, String address, long offset, long size) {
        return historyOrders.getPageReverse(domain + ":" + address, offset, size);
    }


}
