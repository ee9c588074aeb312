/*
 * Holds a domain's market near its cost price. Each tick it cancels its orders and computes a
 * per-unit cost from the token's cost price and the mint reward per minute. It posts a buy at that
 * price when the market is below it, or a sell when the market is above it. Each order uses a
 * tenth of the matching balance, which is then sent to the domain's LiquidityBot address.
 */
package org.tormevia.app.exchange.bot;

import org.tormevia.app.exchange.CancelAll;
import org.tormevia.app.exchange.LiquidityBot;
import org.tormevia.app.exchange.Place;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.contract.Mint;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class SelfCostBot implements InfiniteTimer.Callback {
    public static final String SEED = Settings.get("exchange", SelfCostBot.class.getSimpleName() + "_seed");
    public String bot_password;
    public String bot_address;

    private final String domain;

    public SelfCostBot(String domain) {
        this.domain = domain;
        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);
        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }
    }

    @Override
    public void onTimer() throws Exception {
        CancelAll.request(domain, bot_address);
        double botGasBalance = Send.getBalanceOrZero("usdt", bot_address);
        double botTokenBalance = Send.getBalanceOrZero(domain, bot_address);
        LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get(domain);

        Token token = Send.getToken(domain);
        // The unit cost is token.getCostPrice() divided by Mint.calcMintRewardPerMin(domain,
        // 20.0), then rounded.
        double tokenCostPrice = Utils.round(token.getCostPrice() / Mint.calcMintRewardPerMin(domain, 20.0));
        double marketPrice = Place.getMarketPrice(domain);
        // Example: market 0.8 and cost 1.0 with 50 usdt post a buy of 5 usdt at 1.0. A market
        // equal to the cost, or an empty matching balance, posts nothing.
        if ((marketPrice < tokenCostPrice) && (botGasBalance > 0)) {
            double gasAmount = Utils.round(botGasBalance/10);
            Place.buy(domain, tokenCostPrice, gasAmount, bot_address);
            Send.request("usdt", bot_address, liquidityBot.bot_address, gasAmount, Send.tokenPass("usdt", bot_address, bot_password), null);
        } else if ((marketPrice > tokenCostPrice) && (botTokenBalance > 0)) {
            double tokenAmount = Utils.round(botTokenBalance/10);
            Place.sell(domain, tokenCostPrice, tokenAmount, bot_address);
            Send.request(domain, bot_address, liquidityBot.bot_address, tokenAmount, Send.tokenPass(domain, bot_address, bot_password), null);
        }
    }
}
