/*
 * Serves a chart request for app, key and period_name. It returns the last 50 candles for that
 * period, the latest minute close and the absolute change over 24 hours.
 */
package org.tormevia.charts;

import java.util.List;

import org.tormevia.charts.model.Candle;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Utils;

public class GetChart extends Get {
    @Override
    public Response get() {

        String app = getRequired("app");
        String key = getRequired("key");
        String period_name = getRequired("period_name");
        String accumulate_key = getString("accumulate_key");

        Response response = new Response();

        response.candles = Chart.getCandles(app, key, period_name, 50);
        response.value = Chart.getChartLastValue(app, key);
        response.change24 = Chart.getChartChange24hTotal(app, key);

        // When accumulate_key is given, a second series of 50 rounded candles for that key is
        // added, each carrying close minus open.
        if (Utils.isNotEmpty(accumulate_key)) {
            response.accumulate = Chart.getCandlesAccumulate(app, accumulate_key, period_name, 50);
        }

        return response;
    }

    public class Response extends Get.Response {
        public double value;
        public double change24;
        public List<Candle> accumulate;
        public List<Candle> candles;
    }
}
