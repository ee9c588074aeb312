/*
 * Stores candle series per app and key in one persistent BigArray per period, and reads them back.
 * The read path takes the newest stored candles and fills skipped periods with flat candles up to
 * the current period. Last values and changes over hours or days are derived from that. The static
 * maps are shared by every caller, including PostChart, which writes the candles.
 */
package org.tormevia.charts;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.tormevia.charts.model.Candle;
import org.tormevia.gdb.BigArray;
import org.tormevia.token.utils.Utils;

public abstract class Chart {

    /**
     * One BigArray per key plus period name, created lazily by getChart and shared across
     * concurrent requests.
     */
    final static Map<String, BigArray<Candle>> charts = new ConcurrentHashMap<>();
    /**
     * Period name to bucket length in seconds. A name other than M, H or D gets a null lookup, and
     * unboxing that null throws NullPointerException.
     */
    final static Map<String, Long> periodsSec = new HashMap<>();
    public static long TIME_MULTIPLICATOR = 1;

    static {

        TIME_MULTIPLICATOR = 1;

        // With the multiplier at 1 the periods are 60, 3600 and 86400 seconds; Math.max keeps each
        // one at least one second.
        periodsSec.put("M", Math.max(1, 60 / TIME_MULTIPLICATOR));
        periodsSec.put("H", Math.max(1, 3600 / TIME_MULTIPLICATOR));
        periodsSec.put("D", Math.max(1, 86400 / TIME_MULTIPLICATOR));
    }

    protected static BigArray<Candle> getChart(String app, String key, String periodName) {

        // The path check runs before the cache lookup, so a rejected name never gets a cached
        // BigArray.
        checkChartPath(app, key, periodName);

        // Minute charts are opened with a block limit of 2, other periods with none.
        return charts.computeIfAbsent(key + periodName, k -> new BigArray<>(app + "/chart", key + periodName, Candle.class, (periodName.equals("M")) ? 2L : Long.MAX_VALUE));
    }

    private static void checkChartPath(String app, String key, String periodName) {
        // Rejects keys whose normalized path leaves the chart directory, such as one containing
        // ../, or that resolve to the directory itself.
        Path base = Paths.get(BigArray.DB + app + "/chart").normalize();
        Path file = base.resolve(key + periodName).normalize();
        if (base.isAbsolute() || base.startsWith("..") || !file.startsWith(base) || file.equals(base)) {
            throw new IllegalArgumentException("Invalid chart name");
        }
    }

    public static long getPeriodTime(long timeSec, String periodName) {

        long periodSec = periodsSec.get(periodName);
        // Floors to the period start: 3725 seconds with H gives 3725 / 3600 * 3600 = 3600.
        return timeSec / periodSec * periodSec;
    }

    public static List<Candle> getCandles(String app, String key, String periodName, int count) {
        List<Candle> result = new ArrayList<>();

        BigArray<Candle> chart = getChart(app, key, periodName);
        if (chart.size() == 0) {
            return result;
        }

        Candle firstCandle = null;
        Candle lastCandle = null;

        Map<Long, Candle> candlesMap = new HashMap<>();

        // Loads at most the last count stored candles, keyed by start time, so the walk below can
        // tell stored periods from empty ones.
        for (long i = Math.max(chart.size() - count, 0); i < chart.size(); ++i) {
            Candle candle = chart.get(i);
            if (firstCandle == null) {
                firstCandle = candle;
            }

            lastCandle = candle;
            candlesMap.put(candle.time, candle);
        }

        double lastClose = lastCandle.close;

        long periodSec = periodsSec.get(periodName);
        long periodTime = getPeriodTime(Utils.currentTimeSec(), periodName);
        // Walks back from the current period, stopping at count entries or at the oldest loaded
        // candle. With H and count 3, stored candles at 3600 and 10800, and the time now 11000,
        // this gives 10800 (stored), then 7200 (flat at the open of the 10800 candle), then 3600
        // (stored), reversed into ascending order.
        for (long i = periodTime; i >= firstCandle.time; i -= periodSec) {
            if (result.size() >= count) {
                break;
            }

            Candle item = candlesMap.get(i);

            if (item == null) {
                Candle newCandle = new Candle();
                newCandle.time = (int) i;
                newCandle.low = lastClose;
                newCandle.high = lastClose;
                newCandle.open = lastClose;
                newCandle.close = lastClose;
                result.add(newCandle);
            } else {
                // Going backwards, a gap before this candle is filled at its open; gaps after the
                // newest candle use that candle's close.
                lastClose = item.open;
                result.add(item);
            }
        }

        Collections.reverse(result);

        return result;
    }

    public static List<Candle> getCandlesAccumulate(String app, String key, String periodName, int count) {

        // BigArray.get hands out copies, so the rounding below changes only the returned list.
        List<Candle> candles = getCandles(app, key, periodName, count);

        for (Candle candle : candles) {
            candle.open = Utils.round(candle.open);
            candle.close = Utils.round(candle.close);
            candle.high = Utils.round(candle.high);
            candle.low = Utils.round(candle.low);

            candle.value = Utils.round(candle.close - candle.open);
        }

        return candles;
    }

    public static double getChartLastValue(String app, String key) {
        return  getChartLastValue(app, key, "M");
    }

    public static double getChartLastValue(String app, String key, String periodName) {
        Candle last = getChartLastCandle(app, key, periodName);
        return (last == null) ? 0 : last.close;
    }

    public static Candle getChartLastCandle(String app, String key, String periodName) {
        BigArray<Candle> chart = getChart(app, key, periodName);
        if (chart.size() == 0) {
            return null;
        }
        return chart.get(chart.size() - 1);
    }

    public static double getChartChange1hPercent(String app, String key) {
        return getChartChangePercent(app, key, "H", 1);
    }

    public static double getChartChange24hPercent(String app, String key) {
        return getChartChangePercent(app, key, "H", 24);
    }

    private static double getChartChangePercent(String app, String key, String periodName, int count) {
        // count + 1 candles give count intervals: for 24 hours, a first close of 100 and a last
        // close of 110 give 10.
        List<Candle> chart = getCandles(app, key, periodName, count + 1);
        if (chart.isEmpty()) {
            return 0D;
        }

        // A single candle falls back to its own move from open to close.
        if (chart.size() == 1) {
            Candle candle = chart.get(0);
            if (candle.open == 0) {
                return 0;
            }
            return (candle.close - candle.open) / candle.open * 100D;
        }

        double firstClose = chart.get(0).close;
        double lastClose = chart.get(chart.size() - 1).close;

        // A zero base returns 0 rather than an infinite or NaN result.
        if (firstClose == 0) {
            return 0D;
        }

        return (lastClose - firstClose) / firstClose * 100D;
    }

    public static double getChartChange24hTotal(String app, String key) {
        return getChartChangeTotal(app, key, "H", 24);
    }

    public static double getChart7dTotal(String app, String key) {
        return Chart.getChartChangeTotal(app, key, "D", 7);
    }

    public static double getChartChangeTotal(String app, String key, String periodName, int count) {
        // Same window as the percent version, but returns the absolute difference of the closes.
        List<Candle> chart = getCandles(app, key, periodName, count + 1);
        if (chart.size() == 0) {
            return 0;
        }

        if (chart.size() == 1) {
            Candle candle = chart.get(0);
            return candle.close - candle.open;
        }

        return chart.get(chart.size() - 1).close - chart.get(0).close;
    }
}
