/*
 * Buffers value ticks during a request and folds them into candles on commit. The track methods
 * only append ticks to newCandles. commit writes each tick into every period chart from Chart,
 * either extending the current period's candle or starting a new one. The total variants read
 * stored candles to build running sums.
 */
package org.tormevia.charts;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.charts.model.Candle;
import org.tormevia.gdb.BigArray;
import org.tormevia.servers.model.Post;

public abstract class PostChart extends Post {

    class CandleTick {
        public CandleTick(String app, String key, Double value) {
            this.app = app;
            this.key = key;
            this.value = value;
        }

        String app;
        String key;

        Double value;
    }

    /**
     * Ticks waiting for commit, kept in call order; the last tick in a period sets the close.
     */
    public List<CandleTick> newCandles = new ArrayList<>();

    public PostChart track(String app, String key, double value) {

        newCandles.add(new CandleTick(app, key, value));

        return this;
    }

    public PostChart trackEvent(String app, String key, double value) {
        track(app, key, value);
        track(app, key, 0);

        return this;
    }

    public PostChart trackEvent(String app, String key) {

        trackEvent(app, key, 1);

        return this;
    }

    public PostChart trackEventTotalByPeriod(String app, String key, double value, String periodName) {

        Candle candle = Chart.getChartLastCandle(app, key, periodName);
        // A running total continues only if the stored candle belongs to the current period;
        // otherwise it restarts at value.
        if (candle != null && candle.time == Chart.getPeriodTime(time(), periodName)) {
            // trackEvent closes each candle at 0, so the running total is the candle's high
            trackEvent(app, key, candle.high + value);
        } else {
            trackEvent(app, key, value);
        }

        return this;
    }

    public PostChart trackEventTotalByPeriod(String app, String key, String periodName) {

        return trackEventTotalByPeriod(app, key, 1, periodName);
    }

    public PostChart trackTotal(String app, String key) {
        trackTotal(app, key, 1);

        return this;
    }

    public PostChart trackTotal(String app, String key, double value) {

        // Running counter: the last stored minute close plus value becomes the new tick.
        track(app, key, Chart.getChartLastValue(app, key) + value);

        return this;
    }

    @Override
    public void commit() {

        // One timestamp for the whole batch, so every tick of a commit lands in the same periods.
        long timestamp = time();

        for (final CandleTick tick : newCandles) {
            for (String periodName : Chart.periodsSec.keySet()) {
                long periodSec = Chart.periodsSec.get(periodName);
                long periodTime = timestamp / periodSec * periodSec;

                BigArray<Candle> chart = Chart.getChart(tick.app, tick.key, periodName);

                Candle lastCandle = null;
                if (chart.size() != 0) {
                    lastCandle = chart.get(chart.size() - 1);
                }

                // lastCandle is a copy from BigArray.get, so it must be written back with set
                // after low, high and close change. The open keeps the period's first tick.
                if (lastCandle != null && periodTime == lastCandle.time) {
                    lastCandle.low = Math.min(lastCandle.low, tick.value);
                    lastCandle.high = Math.max(lastCandle.high, tick.value);

                    lastCandle.close = tick.value;
                    chart.set(chart.size() - 1, lastCandle);
                } else {
                    // A new period starts with all four prices at the tick value.
                    Candle candle = new Candle();
                    candle.period = periodName;
                    candle.time = periodTime;

                    candle.low = tick.value;
                    candle.high = tick.value;
                    candle.open = tick.value;
                    candle.close = tick.value;

                    chart.add(candle);
                }
            }
        }
    }
}
