/*
 * Adds or removes a domain on a user's miner account, creating the account and its usdt
 * registration on first use. It then saves the account in both maps, marks it active and runs one
 * mining round at once, which pays energy first.
 */
package org.tormevia.app.miner;

import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.gdb.model.String64;
import org.tormevia.servers.model.Post;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;

public class ToggleDomain extends Post {

    @Override
    public void run() {

        String domain = getRequired("domain");
        String address = getAddress("address");
        
        MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(address);

        if (minerAccount == null) {
            String minerPassword = MinerUtils.hash(MinerUtils.MINER_PASSWORD + address);
            String minerAddress = Send.hashAddress(minerPassword);

            Send.regAccount("usdt", minerAddress, minerPassword);
            minerAccount = new MinerAccount(address, minerAddress, null, 0.0001);
        }

        // When toggleDomain returns true, the miner address is also registered in that domain's
        // token.
        if (minerAccount.toggleDomain(domain)) {
            String minerPassword = MinerUtils.hash(MinerUtils.MINER_PASSWORD + address);
            String minerAddress = Send.hashAddress(minerPassword);

            Send.regAccount(domain, minerAddress, minerPassword);
        }

        MinerUtils.minerAccountsByAddress.put(address, minerAccount);

        MinerUtils.userAddressByMinerAddress.put(minerAccount.minerAddress, new String64(address));

        Miner.activeMinerAccountsByUserAddress.put(address, minerAccount);

        // If no domains are left, this round returns without paying energy.
        Miner.calcMinerAccount(minerAccount);

    }

    public void commit() {

    }

    public static void request(String domain, String address) {
        new ToggleDomain().run(null, Request.map("domain", domain, "address", address));
    }
}
