/*
 * Market-making bot for one domain other than usdt. Its account comes from a configured seed plus
 * the domain. On first use the bot registers both a usdt account and a token account; otherwise it
 * refunds trades cut off before a restart and credits its on-chain balances to its exchange
 * balance. On each timer tick, set to one second, it cancels all of its orders and places 7 sell
 * and 7 buy orders spread over 2 percent around a price. For wrapped tokens that price comes from
 * hedge rates; otherwise it drifts from the market price toward the bot's own balance ratio.
 */
package org.tormevia.app.exchange;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.app.exchange.bot.HedgeBot;
import org.tormevia.servers.WssServer;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.base.model.Transaction;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class LiquidityBot extends Utils implements InfiniteTimer.Callback {

    public static final String SEED = Settings.get("exchange", LiquidityBot.class.getSimpleName() + "_seed");
    /**
     * One bot per domain; Orders adds entries on demand through computeIfAbsent.
     */
    public static Map<String, LiquidityBot> liquidityBots = new HashMap<String, LiquidityBot>();

    /**
     * Each tick the base price moves up or down by this fraction, which is 0.05 percent.
     */
    public static final double VOLATILITY = 0.0005;

    public String bot_password;
    public String bot_address;
    private final String domain;
    private final InfiniteTimer secTimer = new InfiniteTimer(this, Duration.ofSeconds(1), Duration.ofDays(30));

    public LiquidityBot(String domain) {
        if (domain.equals("usdt")) {
            error("gas domain is not available");
        }

        this.domain = domain;

        // The same seed and domain always give the same password and address, so the bot finds its
        // old account after a restart.
        bot_password = hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);
        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        } else {
            cashBackAfterRestart();
            // After the refunds, the bot's exchange balance in each currency is credited with its
            // current on-chain balance.
            Place.incBalance("usdt", bot_address, Send.getAccount("usdt", bot_address).balance);
            Place.incBalance(domain, bot_address, Send.getAccount(domain, bot_address).balance);
        }
    }

    public void cashBackAfterRestart() {
        cashBackSellAfterRestart();
        cashBackBuyAfterRestart();
    }

    /**
     * For each user, takes the first token deposit to the bot that getTrans lists and compares it
     * with the first listed usdt payment from the bot to that user. A deposit newer than the
     * payment, or one with no payment at all, counts as an unfinished sell, and the tokens are
     * sent back.
     */
    public void cashBackSellAfterRestart() {
        Map<String, Transaction> lastSellUserTokens = new HashMap<>();
        // without a receiver getTrans answers the address's transactions in every domain
        for (Transaction tran : Send.getTrans(domain, bot_address, null, 0L, 1000L)) {
            if (tran.domain.equals(domain) && tran.to.equals(bot_address) && !lastSellUserTokens.containsKey(tran.from)) {
                lastSellUserTokens.put(tran.from, tran);
            }
        }

        Map<String, Transaction> lastSellUserGas = new HashMap<>();
        for (Transaction tran : Send.getTrans("usdt", bot_address, null, 0L, 1000L)) {
            if (tran.domain.equals("usdt") && tran.from.equals(bot_address) && !lastSellUserGas.containsKey(tran.to)) {
                lastSellUserGas.put(tran.to, tran);
            }
        }

        List<Transaction> notFinishedOrder = new ArrayList<>();
        for (String userAddress : lastSellUserTokens.keySet()) {
            Transaction gasTran = lastSellUserGas.get(userAddress);
            Transaction tokenTran = lastSellUserTokens.get(userAddress);
            // For example, a deposit at time 200 and a payment at time 150 means no payment
            // followed the deposit, so it is refunded.
            if (gasTran == null || tokenTran.time > gasTran.time) {
                notFinishedOrder.add(lastSellUserTokens.get(userAddress));
            }
        }

        for (Transaction tran : notFinishedOrder) {
            try {
                // Each refund is tried on its own, so one failing transfer does not stop the rest.
                Send.request(domain, bot_address, tran.from, tran.amount, Send.tokenPass(domain, bot_address, bot_password), null);
                System.out.println("Refunded");
            } catch (Exception e) {
                System.err.println("Failed to refund sell");
            }
        }
    }

    /**
     * Mirrors the sell case: a user's first listed usdt deposit to the bot with no later token
     * payment from the bot is refunded in usdt.
     */
    public void cashBackBuyAfterRestart() {
        Map<String, Transaction> lastBuyUserGas = new HashMap<>();
        for (Transaction tran : Send.getTrans("usdt", bot_address, null, 0L, 1000L)) {
            if (tran.domain.equals("usdt") && tran.to.equals(bot_address) && !lastBuyUserGas.containsKey(tran.from)) {
                lastBuyUserGas.put(tran.from, tran);
            }
        }

        Map<String, Transaction> lastBuyUserTokens = new HashMap<>();
        for (Transaction tran : Send.getTrans(domain, bot_address, null, 0L, 1000L)) {
            if (tran.domain.equals(domain) && tran.from.equals(bot_address) && !lastBuyUserTokens.containsKey(tran.to)) {
                lastBuyUserTokens.put(tran.to, tran);
            }
        }

        List<Transaction> notFinishedOrder = new ArrayList<>();
        for (String userAddress : lastBuyUserGas.keySet()) {
            Transaction gasTran = lastBuyUserGas.get(userAddress);
            Transaction tokenTran = lastBuyUserTokens.get(userAddress);
            if (tokenTran == null || gasTran.time > tokenTran.time) {
                notFinishedOrder.add(gasTran);
            }
        }

        for (Transaction tran : notFinishedOrder) {
            try {
                Send.request("usdt", bot_address, tran.from, tran.amount, Send.tokenPass("usdt", bot_address, bot_password), null);
                System.out.println("Refunded buy");
            } catch (Exception e) {
                System.err.println("Failed to refund buy");
            }
        }
    }

    public void refresh() {
        secTimer.restart();
    }

    public void onTimer() {
        try {
            final double gasBalance = Place.getExchangeBalance("usdt", bot_address);
            // Below 0.01 usdt the bot places nothing, and the return also skips the broadcast at
            // the end.
            if (gasBalance < 0.01) return;

            final double tokenBalance = Place.getExchangeBalance(domain, bot_address);

            // The previous round's orders are cancelled first, which returns their funds before
            // new ones are placed.
            CancelAll.request(domain, bot_address);

            Token token = Send.getToken(domain);
            if (token.isWrapped()) {
                if (HedgeBot.rates.containsKey(domain)) {
                    boolean isSell = random() % 2 == 0;
                    double price = round(HedgeBot.rates.get(domain) * (1 + (isSell ? -1 : 1) * VOLATILITY));

                    // Wrapped tokens spend the full usdt balance on each side, while the other
                    // branch uses a tenth of it.
                    fillOrderbook(domain, price, 2, gasBalance, 7);
                }
            } else {
                boolean isSell = random() % 2 == 0;
                double oldPrice = Place.getMarketPrice(domain);
                // With no market price yet, the bot's own usdt-to-token ratio seeds it; for
                // example, 100 usdt and 50 tokens give 2.
                if (oldPrice == 0) oldPrice = gasBalance / tokenBalance;
                double nextPrice = round(oldPrice * (1 + (isSell ? -1 : 1) * VOLATILITY));
                double needPrice = gasBalance / tokenBalance;
                double spreadInGas = gasBalance / 10;

                // Pulls the price a tenth of the way toward the balance ratio: a next price of 2.2
                // with a needed price of 2.0 becomes 2.18.
                nextPrice += (needPrice - nextPrice) * 0.1;
                fillOrderbook(domain, nextPrice, 2, spreadInGas, 7);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error: " + e.getMessage());
        }

        // Subscribers to this domain's orderbook are told to refresh, even after a caught error.
        WssServer.broadcast("orderbook:" + domain, Request.map("x", "1"));
    }

    void fillOrderbook(String domain, double price, double rangePercent, double gasAmount, int orderCount) {
        placeRange(domain, price, rangePercent, gasAmount, orderCount, true);
        placeRange(domain, price, rangePercent, gasAmount, orderCount, false);
    }

    /**
     * Returns count prices that start at price and move by percent/count percent each step. For
     * example, price 1.0, 2 percent and 7 steps give a step of about 0.00286: 1.0, about 1.0029,
     * and so on. A step is never smaller in size than 0.0001, and no price falls below 0.0001.
     */
    public List<Double> steps(double price, double percent, int count) {
        List<Double> result = new ArrayList<>();
        double stepDiff = price * percent / 100 / count;

        stepDiff = percent > 0 ? Math.max(0.0001, stepDiff) : Math.min(-0.0001, stepDiff);

        for (int i = 0; i < count; i++) {
            double step = round(price + stepDiff * i);
            if (step < 0.0001) step = 0.0001;
            result.add(step);
        }
        return result;
    }

    public void placeRange(String domain, double price, double rangePercent, double gasAmount, int orderCount, boolean isSell) {
        for (Double stepPrice : steps(price, (isSell ? 1 : -1) * rangePercent, orderCount)) {
            // Each order spends about gasAmount/orderCount in usdt: the amount is that share
            // divided by the step price, with a floor of 0.0001.
            double stepAmount = Math.max(0.0001, round(gasAmount / orderCount / stepPrice));
            double stepTotal = round(stepPrice * stepAmount);

            try {
                // A failed placement is skipped so the other levels are still placed.
                Place.place(domain, isSell, stepPrice, stepAmount, stepTotal, bot_address);
            } catch (Exception e) {
            }
        }
    }

    public static boolean isLiquidityBotAddress(String domain, String address) {
        return liquidityBots.containsKey(domain) && liquidityBots.get(domain).bot_address.equals(address);
    }
}
