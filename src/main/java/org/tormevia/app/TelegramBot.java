/*
 * Adds the Telegram features: deposit notifications, per-user deposit totals, a periodic message
 * task, and the hook, login and subscription-check routes. The static block prints each stored
 * user as JSON when the class loads and adds a loader listener. The constructor adds a deposit
 * listener that messages the receiving address. Other URIs go to Airdrops.
 */
package org.tormevia.app;

import java.time.Duration;

import org.tormevia.app.deposit.TronUsdt;
import org.tormevia.app.telegram.Hook;
import org.tormevia.app.telegram.Login;
import org.tormevia.app.telegram.Messages;
import org.tormevia.app.telegram.SubscriptionCheck;
import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;

public class TelegramBot extends Airdrops {

    static {
        // Index 0 is skipped, and each user is reloaded by id before it is printed.
        for(int i = 1; i< TelegramUtils.usersByUserId.values.size() ; i++){
            TelegramUser user = TelegramUtils.usersByUserId.values.get(i);
            user = TelegramUtils.getUserByUserId(user.id);
            System.out.println(Request.gson.toJson(user));
        }

        Send.loaderListeners.add(tran->{
            // Only transfers from the TronUsdt address count as deposits. The receiving user's
            // total and count go up, and the user is stored again under its id as a string.
            if(tran.from.equals(TronUsdt.ADDRESS)) {
                TelegramUser user = TelegramUtils.getUserByAddress(tran.to);
                if (user != null) {
                    user.total_deposited += tran.amount;
                    user.deposit_count += 1;
                    TelegramUtils.usersByUserId.put("" + user.id, user);
                }
            }
        });
    }

    public TelegramBot(String masterNode) throws Exception {
        super(masterNode);

        Send.depositListeners.add(tran->{
            // Zero or negative amounts send no message.
            if(tran.amount > 0) {
                Telegram.sendToAddress(tran.to, "you_have_received"
                        , Request.map(
                                "amount", Format.formatAmount(tran.amount, tran.domain),
                                "from", Format.formatAddress(tran.from),
                                "txid", Format.formatHashShort(tran.next_hash)
                        ));
            }
        });
    }

    @Override
    public void start() throws Exception {
        super.start();

        if(!isDebugMode) {
            // runOnceAndStart runs Messages at once instead of waiting for the first minute. Debug
            // mode skips it.
            new InfiniteTimer(new Messages(), Duration.ofMinutes(1)).runOnceAndStart();
        }
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-telegram/hook": return new Hook();
            case "mfm-telegram/login": return new Login();
            case "mfm-telegram/subscription_check": return new SubscriptionCheck();
        }
        return super.getEndpoint(uri);
    }
}
