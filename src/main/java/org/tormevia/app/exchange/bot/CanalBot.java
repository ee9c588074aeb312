/*
 * Runs on each timer tick for one domain as a range-bound market maker. It cancels its own orders,
 * and while the day's price range stays within 3% it posts a buy 1% under and a sell 1% over the
 * market price, each sized at 2% of the matching holding. After posting, the same usdt or token
 * amount is sent to the domain's LiquidityBot address.
 */
package org.tormevia.app.exchange.bot;

import org.tormevia.app.exchange.CancelAll;
import org.tormevia.app.exchange.LiquidityBot;
import org.tormevia.app.exchange.Place;
import org.tormevia.charts.Chart;
import org.tormevia.charts.model.Candle;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class CanalBot implements InfiniteTimer.Callback {
    public static final String SEED = Settings.get("exchange", CanalBot.class.getSimpleName()+"_seed");

    private final String bot_password;
    private final String bot_address;
    private final String domain;

    private final double VOLATILITY_THRESHOLD = 3.0; // 3%
    private final double ORDER_PERCENT = 0.02; // 2%
    private final double BUY_ADJUST = 0.99; // -1%
    private final double SELL_ADJUST = 1.01; // +1%

    public CanalBot(String domain) {
        this.domain = domain;
        // The password comes from the shared seed plus the domain, so each domain's bot keeps the
        // same address on every start; accounts are registered only when the domain account is
        // missing.
        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);

        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }
    }

    @Override
    public void onTimer() throws Exception {
        // cancel all orders
        CancelAll.request(domain, bot_address);

        LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get(domain);
        Candle candle = Chart.getChartLastCandle("exchange", domain+"_price", "D");
        // Daily range as a percent of the low: high 1.03 and low 1.00 give 3, which still passes.
        // A low of 0 makes the division Infinity or NaN, and both fail the test below.
        double volatility = (candle.high - candle.low) / candle.low * 100;

        if (volatility <= VOLATILITY_THRESHOLD) {

            // Place buy and sell orders only if volatility is below the threshold
            double marketPrice = Place.getMarketPrice(domain);
            double botGasBalance = Send.getBalanceOrZero("usdt", bot_address);
            double botTokenBalance = Send.getBalanceOrZero(domain, bot_address);

            if (botGasBalance > 0) {
                // Calculate order size (2% of bot balance)
                double buyAmount = Utils.round(botGasBalance * ORDER_PERCENT);
                // Example: 500 usdt and market 2.0 post a buy worth 10 usdt at 1.98.
                double buyPrice = Utils.round(marketPrice * BUY_ADJUST);

                // Place buy order
                Place.buy(domain, buyPrice, buyAmount, bot_address);
                // Place.buy only queues the order; the same usdt is then sent to the liquidity
                // bot's address.
                Send.request("usdt", bot_address, liquidityBot.bot_address, buyAmount,
                        Send.tokenPass("usdt", bot_address, bot_password), null);
            }

            if (botTokenBalance > 0) {
                // Example: 1000 tokens and market 2.0 post a sell of 20 at 2.02.
                double sellAmount = Utils.round(botTokenBalance * ORDER_PERCENT);
                double sellPrice = Utils.round(marketPrice * SELL_ADJUST);

                // Place sell order
                Place.sell(domain, sellPrice, sellAmount, bot_address);
                Send.request(domain, bot_address, liquidityBot.bot_address, sellAmount,
                        Send.tokenPass(domain, bot_address, bot_password), null);
            }
        }
    }
}
