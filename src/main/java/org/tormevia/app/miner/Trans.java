/*
 * Lists transactions for a user's miner address: the user address in "to" is swapped for the
 * stored miner address before the base Transactions handler runs.
 */
package org.tormevia.app.miner;

import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.token.base.Transactions;
import org.tormevia.token.utils.Utils;

public class Trans extends Transactions {

    @Override
    public void run() {
        
        String to = getRequired("to");
        
        MinerAccount account = MinerUtils.minerAccountsByAddress.get(to);
        
        if (account == null) {
            Utils.error("miner account does not exist");
            return;
        }
        
        params.put("to", account.minerAddress);
        super.run();
    }

}
