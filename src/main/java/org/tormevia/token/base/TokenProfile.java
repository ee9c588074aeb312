/*
 * Builds a token's profile: the token, its airdrop, the account at the token's address, the
 * caller's usdt and domain accounts, and chart analytics. Analytics read the last value and
 * seven-day total of the chart series Send increments with trackTotal, plus a platform-wide
 * wrapped value from getTotalWrapped.
 */
package org.tormevia.token.base;

import org.tormevia.app.airdrop.AirdropUtils;
import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.app.exchange.bot.HedgeBot;
import org.tormevia.charts.Chart;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class TokenProfile extends Get {

    public class Response extends Get.Response {
        public Token token;
        public Account account;

        public Airdrop airdrop;
        public Account supply;
        public Account gas_account;

        public Analytics analytics;
    }

    /**
     * Values read from charts; the 7d fields hold seven-day totals.
     */
    public class Analytics {
        public double trans;
        public double trans7d;

        public double accounts;
        public double accounts7d;

        public double tokens_count;
        public double tokens_count7d;

        public double trans_count;
        public double trans_count7d;

        public double accounts_count;
        public double accounts_count7d;

        public double total_wrapped;
    }

    /**
     * For each wrapped domain with a token, adds price times the supply not held by the account at
     * the token's address: supply 1000, that account holding 900 and price 2 add 200. usdt is then
     * added at face value without a price factor.
     */
    public double getTotalWrapped() {
        double usd = 0;
        for(String domain:HedgeBot.wrappedDomains) {
            Token token = Send.getToken(domain);
            if(token!=null) {
                Account supply = Send.getAccount(domain, token.address);
                usd += token.price * (token.supply - supply.balance);
            }
        }
        Token gas_token = Send.getToken("usdt");
        Account supply = Send.getAccount("usdt", gas_token.address);
        usd += (gas_token.supply - supply.balance);
        return usd;
    }

    @Override
    public Get.Response get() {
        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        Token token = Send.getToken(domain);
        if(token == null) {
            Utils.error("Token not found");
        }

        Response response = new Response();
        response.token = token;
        response.airdrop = AirdropUtils.airdropByDomain.get(domain);
        response.supply = Send.getAccount(domain, token.address);
        // gas_account is the usdt account of the same address.
        response.gas_account = Send.getAccount("usdt", address);

        if (address != null) {
            response.account = Send.getAccount(domain, address);
        }

        Analytics analytics = new Analytics();
        // Per-domain series use the names Send writes: domain + "_trans" and domain + "_accounts".
        analytics.trans = Chart.getChartLastValue(Send.APP, domain + "_trans");
        analytics.trans7d = Chart.getChart7dTotal(Send.APP, domain + "_trans");

        analytics.accounts = Chart.getChartLastValue(Send.APP, domain + "_accounts");
        analytics.accounts7d = Chart.getChart7dTotal(Send.APP, domain + "_accounts");

        analytics.trans_count = Chart.getChartLastValue(Send.APP, "trans_count");
        analytics.tokens_count = Chart.getChartLastValue(Send.APP, "tokens_count");
        analytics.accounts_count = Chart.getChartLastValue(Send.APP, "accounts_count");

        analytics.accounts_count7d = Chart.getChart7dTotal(Send.APP, "accounts_count");
        analytics.trans_count7d = Chart.getChart7dTotal(Send.APP, "trans_count");
        analytics.tokens_count7d = Chart.getChart7dTotal(Send.APP, "tokens_count");

        analytics.total_wrapped = getTotalWrapped();
        response.analytics = analytics;
        return response;
    }


    public static Response request(String domain) {
        return request(domain, null);
    }

    public static Response request(String domain, String address) {
        // Runs with no script path and casts the result to this class's Response.
        return (Response) new TokenProfile().run(null,
                Request.map("domain", domain, "address", address)
        );
    }
}
