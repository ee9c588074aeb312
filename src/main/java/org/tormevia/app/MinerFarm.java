/*
 * Runs the mining service. The constructor registers the miner and energy usdt accounts, marks as
 * active each miner account whose usdt balance covers its tariff for all its chosen domains, and
 * hooks a listener for usdt sent to the miner address. start() then runs the Miner task every
 * minute, and getEndpoint adds the miner routes. A static loader listener records usdt paid to a
 * user's miner address as an energy purchase on that user's Telegram profile.
 */
package org.tormevia.app;

import java.time.Duration;

import org.tormevia.app.miner.AccountInfo;
import org.tormevia.app.miner.Miner;
import org.tormevia.app.miner.MinerSend;
import org.tormevia.app.miner.MinerUtils;
import org.tormevia.app.miner.ToggleDomain;
import org.tormevia.app.miner.Trans;
import org.tormevia.app.miner.Withdrawal;
import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.app.telegram.utils.FormatFront;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.utils.InfiniteTimer;

public class MinerFarm extends Deposit {

    static {
        Send.loaderListeners.add(tran->{
            if(tran.domain.equals("usdt")){
                // Only transfers to a known miner address count, and the map gives back the
                // address of the user who owns it.
                if(MinerUtils.userAddressByMinerAddress.get(tran.to) != null) {
                    TelegramUser user = TelegramUtils.getUserByAddress(MinerUtils.userAddressByMinerAddress.get(tran.to).toString());
                    if (user != null) {
                        user.total_buy_energy += tran.amount;
                        user.buy_energy_count += 1;
                        TelegramUtils.usersByUserId.put("" + user.id, user);
                    }
                }
            }
        });
    }

    public MinerFarm(String masterNode) throws Exception {
        super(masterNode);
        Send.regAccount("usdt", MinerUtils.MINER_ADDRESS, MinerUtils.MINER_PASSWORD);
        Send.regAccount("usdt", MinerUtils.ENERGY_ADDRESS, MinerUtils.ENERGY_PASSWORD);
        for(int i = 0 ;  i < MinerUtils.minerAccountsByAddress.values.size() ; i++){
            MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.values.get(i);
            Account minerAddressAccount = Send.getAccount("usdt", minerAccount.minerAddress);
            // The balance needed is the tariff times the number of domains, rounded by
            // FormatFront.round. With a tariff of 0.5 and three domains, an account needs at least
            // 1.5 usdt. A missing account or a lower balance leaves the miner inactive.
            if(minerAddressAccount != null && minerAddressAccount.balance >= FormatFront.round(minerAccount.tariff * minerAccount.getDomainList().length))
                Miner.activeMinerAccountsByUserAddress.put(minerAccount.userAddress, minerAccount);
        }

        Send.depositListeners.add(tran->{
            if(tran.to.equals(MinerUtils.MINER_ADDRESS) && tran.domain.equals("usdt")){
                // MinerSend.request is called from the miner address to the sender for the
                // deposited amount, with the miner account's token pass.
                MinerSend.request(MinerUtils.MINER_ADDRESS, tran.from, tran.amount, Send.tokenPass("usdt", MinerUtils.MINER_ADDRESS, MinerUtils.MINER_PASSWORD));
            }
        });
    }

    @Override
    public void start() throws Exception {
        super.start();
        new InfiniteTimer(new Miner(), Duration.ofMinutes(1)).start();
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-miner/account": return new AccountInfo();
            case "mfm-miner/send": return new MinerSend();
            case "mfm-miner/toggle_domain": return new ToggleDomain();
            case "mfm-miner/withdrawal": return new Withdrawal();
            case "mfm-miner/trans": return new Trans();
        }
        return super.getEndpoint(uri);
    }
}
