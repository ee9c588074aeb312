/*
 * Hourly buyer for the tormevia token. Each tick cancels its orders and prices the token from the
 * LiquidityBot's usdt and token balances. It then either posts a buy at a target that adds 3
 * percentage points minus the last hour's change, or sells a tenth of its tokens at 3% under. The
 * funds for each order go to the liquidity bot's address right after posting. Construction
 * registers the address in botAddressToDomain and starts the timer, and refresh restarts it.
 */
package org.tormevia.app.exchange.bot;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.tormevia.app.exchange.CancelAll;
import org.tormevia.app.exchange.ExchangeUtils;
import org.tormevia.app.exchange.LiquidityBot;
import org.tormevia.app.exchange.Place;
import org.tormevia.charts.Chart;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class PricePump extends ExchangeUtils implements InfiniteTimer.Callback {
    public static final String SEED = Settings.get("exchange", PricePump.class.getSimpleName()+"_seed");

    public static Map<String, PricePump> bots = new HashMap<>();
    public static final Map<String, String> botAddressToDomain = new HashMap<>();

    public String bot_password;
    public String bot_address;

    private String domain;
    private InfiniteTimer dayTimer;

    public PricePump(String domain) {

        // Only "tormevia" gets a bot. Other domains leave all fields null and start no timer.
        if (!domain.equals("tormevia")) return;

        this.domain = domain;

        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = hashAddress(bot_password);

        // The address to domain lookup gains an entry for every bot that gets past the domain
        // check.
        botAddressToDomain.put(bot_address, domain);

        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }

        // The timer is built with durations of one hour and thirty days; only tormevia bots have
        // one, so refresh does nothing for the others.
        dayTimer = new InfiniteTimer(this, Duration.ofHours(1), Duration.ofDays(30));
    }

    public void refresh() {
        if (dayTimer != null) dayTimer.restart();
    }

    @Override
    public void onTimer() {
        try {
            // cancel all orders
            new CancelAll().run("",
                    Request.map("domain", domain, "address", bot_address));

            LiquidityBot bot = LiquidityBot.liquidityBots.get(domain);

            double change1h =   Chart.getChartChange1hPercent("exchange", domain+"_price");
            double botGas =     Send.getBalance("usdt", bot_address);
            double botTokens =  Send.getBalance(domain, bot_address);
            double exchangeGas =    Send.getBalance("usdt", bot.bot_address);
            double exchangeTokens = Send.getBalance(domain, bot.bot_address);
            // The pool price is the liquidity bot's usdt over its tokens, e.g. 1000 / 500 = 2.0,
            // and 1 when it holds no tokens.
            double price = (exchangeTokens == 0) ? 1 : exchangeGas / exchangeTokens;

            // No action when the pool or this bot holds less than 1 usdt.
            if (exchangeGas < 1 || botGas < 1) return;

            // Threshold on the hour's change in percent: with 100 usdt, 1000 tokens and price 2 it
            // is 0.001 * 0.05 - 0.0005 = -0.00045, so buying needs a change of at least 0.00045.
            // Zero bot tokens make the ratio Infinity, and then every change buys.
            double changeBorder = 0.001 * (botGas / (price * botTokens)) - 0.0005;

            if (change1h >= -changeBorder) {
                // target price: 3% growth minus the last hour change
                double targetPrice = price * (100 + (3 - change1h)) / 100;

                // half of the token amount that moves the pool to the target price
                double purchaseAmount = (exchangeGas - targetPrice * exchangeTokens) / (targetPrice * 2);

                // Example: a pool of 1000 usdt and 500 tokens at 2.0 with change1h 1 gives target
                // 2.04 and (1000 - 1020) / 4.08 ≈ -4.90, taken as 4.90 tokens.
                purchaseAmount = Math.abs(purchaseAmount);

                // The buy is priced at the target, but its usdt total uses the current price: 4.90
                // x 2.0 = 9.80 in the example.
                Place.buy(domain, Utils.round(targetPrice), Utils.round(purchaseAmount * price), bot_address);

                Send.request("usdt", bot_address, bot.bot_address, Utils.round(purchaseAmount * price),
                        Send.tokenPass("usdt", bot_address, bot_password), null);

            } else {
                // Otherwise a tenth of the bot's tokens is offered at 97% of the pool price.
                Place.sell(domain, Utils.round(price * 0.97), Utils.round(botTokens * 0.1), bot_address);
                Send.request(domain, bot_address, bot.bot_address, Utils.round(botTokens * 0.1),
                        Send.tokenPass(domain, bot_address, bot_password), null);
            }

        } catch (Exception exception) {
            // Errors are printed and swallowed, so none leaves onTimer.
            exception.printStackTrace();
            System.out.println("error: " + exception.getMessage());
        }
    }

    /**
     * The request entry point inherited from ExchangeUtils does nothing here; the class uses
     * inherited helpers such as hashAddress.
     */
    @Override
    public void run() {
    }
}
