/*
 * Mines a domain's token with usdt and sells the output. Each tick it deposits all its usdt into
 * the miner and makes sure the miner account mines this domain; once that holds, it withdraws any
 * mined tokens, posts them for sale at 0.0001 and sends them to the domain's LiquidityBot. The
 * address is derived from the seed and the domain, so it stays the same across starts.
 */
package org.tormevia.app.exchange.bot;

import org.tormevia.app.exchange.LiquidityBot;
import org.tormevia.app.exchange.Place;
import org.tormevia.app.miner.AccountInfo;
import org.tormevia.app.miner.MinerSend;
import org.tormevia.app.miner.ToggleDomain;
import org.tormevia.app.miner.Withdrawal;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class MinerBot implements InfiniteTimer.Callback {
    public static final String SEED = Settings.get("exchange", MinerBot.class.getSimpleName() + "_seed");
    public String bot_password;
    public String bot_address;

    private final String domain;

    public MinerBot(String domain) {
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
        // All remaining usdt is deposited into the miner every tick; the first deposit opens the
        // miner account that AccountInfo needs.
        double gas_balance = Send.getBalanceOrZero("usdt", bot_address);
        if (gas_balance > 0)
            MinerSend.deposit(bot_address, gas_balance, Send.tokenPass("usdt", bot_address, bot_password));

        AccountInfo.Response response = AccountInfo.request(bot_address, domain);
        // Without a token account, or with the domain missing from the miner's domains, this tick
        // only toggles the domain; selling starts on a later tick.
        if (response.token_account==null || !Utils.contains(response.miner_account.domains, domain))
            ToggleDomain.request(domain, bot_address);
        else
            if (response.token_account.balance > 0) {
                Withdrawal.request(domain, bot_address);
                LiquidityBot bot = LiquidityBot.liquidityBots.get(domain);
                // The amount sold and sent is the balance read from AccountInfo before the
                // withdrawal.
                Place.sell(domain, 0.0001, response.token_account.balance, bot_address);
                Send.request(domain, bot_address, bot.bot_address, response.token_account.balance,
                        Send.tokenPass(domain, bot_address, bot_password), null);
            }
    }
}
