/*
 * Moves a provider's usdt and a token amount of equal value to the domain's liquidity bot. The
 * token amount is the usdt amount divided by the current market price. The checks cover positive
 * amounts, the provider's on-chain balance in each currency, and a bot existing for the domain.
 * Each of the two transfers runs with its own password.
 */
package org.tormevia.app.exchange;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class LiquidityAdd extends Get {

    @Override
    public Response get() {
        String domain = getRequired("domain");             // liquidity add domain name (not 'usdt' !!!!)
        String address = getAddress("address");            // liquidity provider address
        Double gas_amount = getDouble("gas_amount");       // gas amount
        String gas_pass = getRequired("gas_pass");         // password to liquidity add source address (in usdt)
        String token_pass = getRequired("token_pass");     // password to liquidity add source address (in domain)

        gas_amount = Utils.round(gas_amount);
        // For example, a gas_amount of 10 at a market price of 0.5 gives a token_amount of 20.
        Double token_amount = Utils.round(gas_amount / Place.getMarketPrice(domain));

        if (gas_amount <= 0) {
            Utils.error("gas amount less or equals than 0");
        }
        if (token_amount <= 0) {
            Utils.error("token amount less or equals than 0");
        }
        if (Send.getBalanceOrZero("usdt", address) < gas_amount) {
            Utils.error("gas not enough");
        }
        if (Send.getBalanceOrZero(domain, address) < token_amount) {
            Utils.error("token not enough");
        }

        if (LiquidityBot.liquidityBots.get(domain) == null) {
            Utils.error("domain has no liquidity bot");
        }

        // The usdt leg is sent before the token leg, each signed with the provider's password for
        // that currency.
        Send.request("usdt", address, LiquidityBot.liquidityBots.get(domain).bot_address, gas_amount, gas_pass, null);
        Send.request(domain, address, LiquidityBot.liquidityBots.get(domain).bot_address, token_amount, token_pass, null);
        return new Response();
    }

    public static void request(String domain, String address, Double gas_amount, String gas_pass, String token_pass) {
        new LiquidityAdd().run(null, Request.map(
                "domain", domain,
                "address", address,
                "gas_amount", gas_amount,
                "gas_pass", gas_pass,
                "token_pass", token_pass
        ));
    }
}
