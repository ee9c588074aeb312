/*
 * Builds a daytime, once-in-24-hours alert when the price of one of a user's larger non-usdt
 * holdings moved sharply over 24 hours. getTopSubAccounts fetches the sub-accounts for an address
 * and keeps those worth more than 5% of the whole portfolio; DifficultyAlert reuses it.
 * filterByPriceBorder then keeps the last account whose absolute price24 exceeds a border set by
 * trading volume. createMessage formats that token's domain, change and price as the message
 * parameters. Any exception gives null.
 */
package org.tormevia.app.telegram.messages;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.app.telegram.model.Message;
import org.tormevia.app.telegram.model.MessageFrequency;
import org.tormevia.app.telegram.model.MessagePriority;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.app.telegram.utils.FormatFront;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;

public class PriceAlert {
    public static Message getMessage(TelegramUser user) {
        try {
            List<Account> accounts = getTopSubAccounts(user.address);
            Account topAccount = filterByPriceBorder(accounts);
            return createMessage(topAccount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // non-usdt accounts holding more than 5% of the total portfolio value
    public static List<Account> getTopSubAccounts(String address) {
        List<Account> result = new ArrayList<>();

        List<Account> accounts = Send.getSubAccounts(address);

        double totalBalance = 0;
        // usdt balances count toward the total even though usdt accounts are skipped below, so a
        // large usdt holding raises the 5% bar. With a total of 1,000, an account worth 60 is kept
        // and one worth 40 is dropped.
        for (var account: accounts){
            totalBalance += account.balance * account.token.price;
        }

        for (var account: accounts){
            if (account.domain.equals("usdt"))continue;
            double accountTotal =  account.balance * account.token.price;
            if (accountTotal > totalBalance * 0.05) {
                result.add(account);
            }
        }

        return result;
    }

    private static Account filterByPriceBorder(List<Account> accounts) {
        Account topAccount = null;

        for (Account account : accounts) {
            if (Math.abs(account.token.price24.doubleValue()) > change24Border(account.token)) {
                topAccount = account;
            }
        }

        return topAccount;
    }

    private static Message createMessage(Account account) {
        if (account == null) {
            return null;
        }
        return new Message("price_alert",
                MessagePriority.DAY_TIME,
                MessageFrequency.ONE_IN_24H,
                Request.map("domain", FormatFront.formatDomain(account.token.domain),
                        "price24", FormatFront.formatChange(account.token.price24),
                        "price", FormatFront.formatPrice(account.token.price.doubleValue())));
    }

    private static double change24Border(Token token) {
        // Busier tokens need a smaller move: a volume24 of 500,000 gives 15, so a price24 of -18
        // qualifies.
        if (token.volume24 > 1000000) {
            return 10;
        }
        if (token.volume24 > 100000) {
            return 15;
        }
        if (token.volume24 > 10000) {
            return 30;
        }
        return 50;
    }
}
