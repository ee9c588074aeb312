/*
 * Each tick fetches USD prices for every id in wrappedDomains from a price service whose URL comes
 * from settings, and stores them in the shared rates map by id. Entries are added or overwritten,
 * never removed, so an id missing from a reply keeps its last rate.
 */
package org.tormevia.app.exchange.bot;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class HedgeBot implements InfiniteTimer.Callback {
    public static final Map<String, Double> rates = new HashMap<>();
    public static final List<String> wrappedDomains = new ArrayList<>();

    @Override
    public void onTimer() throws Exception {
        String response = Request.get(org.tormevia.token.utils.Settings.get("exchange", "price_url", "https://api.coingecko.com/api/v3/simple/price"),
                Request.map(
                        "ids", String.join(",", wrappedDomains),
                        "vs_currencies", "usd"));
        TypeToken<Map<String, Prices>> tokenType = new TypeToken<Map<String, Prices>>(){};
        // The reply is parsed as id to an object with a usd field; an entry without usd stores
        // null in rates.
        Map<String, Prices> pricesMap = Utils.gson.fromJson(response, tokenType.getType());
        for (String domain : pricesMap.keySet()) {
            Prices prices = pricesMap.get(domain);
            rates.put(domain, prices.usd);
        }
    }

    class Prices {
        Double usd;
    }
}
