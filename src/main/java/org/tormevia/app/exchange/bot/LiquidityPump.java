/*
 * A timer callback that, on each tick, adds a percentage of a bot account's usdt balance as
 * liquidity through LiquidityAdd. The bot's password and address are derived from the configured
 * seed and the domain, so the same pair always yields the same account, which the constructor
 * registers when it is missing.
 */
package org.tormevia.app.exchange.bot;

import org.tormevia.app.exchange.LiquidityAdd;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class LiquidityPump implements InfiniteTimer.Callback {
    public static final String SEED = Settings.get("exchange", LiquidityPump.class.getSimpleName()+"_seed");
    public String bot_password;
    public String bot_address;

    private final String domain;
    private final double portionPercent;

    public LiquidityPump(String domain, double portionPercent) {
        this.domain = domain;
        this.portionPercent = portionPercent;

        // Hashing the seed with the domain gives each domain its own bot password, and the address
        // is derived from it.
        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);

        // Only the domain account is checked, so a missing usdt account alone triggers no
        // registration.
        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }
    }

    @Override
    public void onTimer() {
        // Failures are printed and swallowed, so no exception leaves onTimer.
        try {
            // portionPercent is a percent. For example, 5 with 200 usdt adds 10.
            LiquidityAdd.request("tormevia", bot_address,
                    Utils.round(Send.getBalanceOrZero("usdt", bot_address) * portionPercent / 100),
                    Send.tokenPass("usdt", bot_address, bot_password),
                    Send.tokenPass(domain, bot_address, bot_password));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
