/*
 * Builds a daytime, once-in-24-hours alert when the difficulty of one of a user's larger holdings
 * changed sharply over 24 hours. getMessage takes the accounts chosen by
 * PriceAlert.getTopSubAccounts. It keeps the last account in list order whose absolute
 * difficulty24 exceeds a border that shrinks as the token's difficulty grows, then wraps that
 * token in a message. No match, or any exception, gives null.
 */
package org.tormevia.app.telegram.messages;

import java.util.List;

import org.tormevia.app.telegram.model.Message;
import org.tormevia.app.telegram.model.MessageFrequency;
import org.tormevia.app.telegram.model.MessagePriority;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Token;

public class DifficultyAlert {

    public static Message getMessage(TelegramUser user) {
        try {
            List<Account> accounts = PriceAlert.getTopSubAccounts(user.address);
            Account topAccount = filterByDifficultyBorder(accounts);
            return createMessage(topAccount);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Account filterByDifficultyBorder(List<Account> accounts) {
        Account topAccount = null;

        for (Account account : accounts) {
            if (Math.abs(account.token.difficulty24.doubleValue()) > change24Border(account.token)) {
                topAccount = account;
            }
        }

        return topAccount;
    }

    private static double change24Border(Token token) {
        // A higher difficulty means a smaller border: a difficulty of 2,000,000 gives 20, so a
        // difficulty24 of -25 qualifies while 15 does not.
        if (token.difficulty > 10000000) return 10;
        if (token.difficulty > 1000000) return 20;
        if (token.difficulty > 100000) return 100;
        return 300;
    }

    private static Message createMessage(Account account) {
        if (account == null) return null;

        return new Message("difficulty_alert",
                MessagePriority.DAY_TIME,
                MessageFrequency.ONE_IN_24H,
                account.token);
    }
}
