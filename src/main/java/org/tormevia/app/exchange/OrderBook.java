/*
 * Serves the top six sell and top six buy price levels of a domain as cumulative depth. Each
 * level's amount becomes the running sum from the first level, and its percent is that sum's share
 * of the whole side.
 */
package org.tormevia.app.exchange;

import java.util.List;

import org.tormevia.app.exchange.model.PriceLevel;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Utils;

public class OrderBook extends Get {

    public static void fillAdditionalData(List<PriceLevel> levels) {
        double sum = 0;
        for (PriceLevel level : levels) {
            sum += level.amount;
        }

        double accumulateAmount = 0;
        for (PriceLevel level : levels) {
            accumulateAmount += level.amount;
            level.price = Utils.round(level.price);
            level.amount = Utils.round(accumulateAmount);
            // For example, amounts 2, 3 and 5 become 2, 5 and 10, with percents 20, 50 and 100.
            level.percent = Utils.round(accumulateAmount / sum * 100);
        }
    }

    class Response extends Get.Response {
        public List<PriceLevel> sell;
        public List<PriceLevel> buy;
    }

    @Override
    public Response get() {
        String domain = getRequired("domain");              // domain

        List<PriceLevel> sellLevels = Place.getPriceLevels(domain, true, 6);
        List<PriceLevel> buyLevels = Place.getPriceLevels(domain, false, 6);

        fillAdditionalData(sellLevels);
        fillAdditionalData(buyLevels);

        Response response = new Response();
        response.sell = sellLevels;
        response.buy = buyLevels;

        return response;
    }
}
