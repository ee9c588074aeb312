/*
 * Returns a domain's bot address with the caller's active orders and ten entries of finished-order
 * history. As a side effect it creates the domain's liquidity bot if none exists and restarts its
 * timer.
 */
package org.tormevia.app.exchange;

import java.util.List;

import org.tormevia.app.exchange.model.Order;
import org.tormevia.servers.model.Get;

public class Orders extends Get {
    @Override
    public Response get() {
        String domain = getRequired("domain");
        String address = getAddress("address");


        LiquidityBot bot = LiquidityBot.liquidityBots.computeIfAbsent(domain, d -> new LiquidityBot(d));
        bot.refresh();

        Response response = new Response();
        response.bot_address = bot.bot_address;
        response.active = Place.ordersActive(domain, address);
        response.history = ExchangeUtils.ordersHistory(domain, address,0, 10);
        return response;
    }

    class Response extends Get.Response {
        public String bot_address;
        public List<Order> active;
        public List<Order> history;
    }

}
