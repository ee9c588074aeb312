/*
 * Builds at most one price alert per user. getTopSubAccounts keeps the non-usdt sub-accounts worth
 * more than 5% of the user's total value, and filterByPriceBorder picks one whose 24h change
 * exceeds a per-token threshold. createMessage turns that account into a daily price_alert
 * message. Any exception along the way yields null, which Messages skips.
 */
package org.tormevia.app.telegram;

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
            return null;
        }
    }


    public static List<Account> getTopSubAccounts(String address) {
        List<Account> result = new ArrayList<>();

        List<Account> accounts = Send.getSubAccounts(address);

        // The total includes usdt holdings even though usdt is never returned, so a large usdt
        // balance raises the 5% bar: with a total of 1000, an account worth 60 passes since 60 >
        // 50.
        double totalBalance = 0;

        for (Account account : accounts) {
            totalBalance += account.balance * account.token.price;
        }

        for (Account account : accounts) {
            if (account.domain.equals("usdt")) {
                continue;
            }

            double accountTotal = account.balance * account.token.price;

            if (accountTotal > totalBalance * 0.05) {
                result.add(account);
            }
        }

        return result;
    }

    private static Account filterByPriceBorder(List<Account> accounts) {
        Account topAccount = null;

        // Later matches overwrite earlier ones, so the last qualifying account in list order wins,
        // not the largest move.
        for (Account account : accounts) {
          if (Math.abs(account.token.price24) > change24Border(account.token)) {
              topAccount = account;
          }
        }

        return topAccount;
    }


    private static Message createMessage(Account account) {
        if (account == null) return null;

        return new Message("price_alert",
                MessagePriority.DAY_TIME,
                MessageFrequency.ONE_IN_24H,
                Request.map(
                        "domain", FormatFront.formatDomain(account.token.domain),
                        "price24", FormatFront.formatChange(account.token.price24),
                        "price", FormatFront.formatPrice(account.token.price)
                )
        );
    }


    /**
     * Thresholds in the units of price24: bitcoin 3, ethereum 5, wrapped tokens 10, others by
     * volume24. Example: a volume of 50,000 gives 30, so a price24 of -35 triggers an alert since
     * 35 > 30.
     */
    private static double change24Border(Token token) {
        if (token.domain.equals("bitcoin")) {
            return 3;
        } else if (token.domain.equals("ethereum")) {
            return 5;
        } else if (token.isWrapped()) {
            return 10;
        } else {
            if (token.volume24 > 1000000) {
                return 10;
            } else if (token.volume24 > 100000) {
                return 15;
            } else if (token.volume24 > 10000) {
                return 30;
            } else {
                return 50;
            }
        }
    }

}
