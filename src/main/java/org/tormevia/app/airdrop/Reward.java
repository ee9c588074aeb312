/*
 * run checks three things before sending the reward: the airdrop exists, the address has not been
 * rewarded, and the airdrop account still holds one full reward. The reward is signed with the
 * password derived from the domain. The rewarded key is kept in a field, so commit records the
 * reward time only once the base commit has returned.
 */
package org.tormevia.app.airdrop;

import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.token.utils.Utils;

/**
 * Pays an address the airdrop's reward from the airdrop's account, once per domain and address.
 * The address needs an account in the domain.
 */
public class Reward extends AirdropUtils {

    // domain + address -> reward time
    private static final BigMap<LongCell> rewardTimeByDomainAddress = new BigMap<>(APP, "rewardTimeByDomainAddress", LongCell.class);

    /**
     * Set by run, recorded and cleared by commit; null means there is no reward to record.
     */
    private String rewardedKey;

    @Override
    public void run() {
        String domain = getRequired("domain");
        String address = getAddress("address");

        Airdrop airdrop = airdropByDomain.get(domain);
        if (airdrop == null) Utils.error("airdrop not found");

        // Domain and address joined with no separator.
        rewardedKey = domain + address;
        if (rewardTimeByDomainAddress.containsKey(rewardedKey)) Utils.error("address already rewarded");
        // A balance below one reward ends the airdrop even when tokens remain, e.g. 3 left with a
        // reward of 5.
        if (getBalanceOrZero(domain, airdrop.address) < airdrop.reward) Utils.error("airdrop is over");

        tokenSend(scriptPath, domain, airdrop.address, address, airdrop.reward,
                tokenPassCached(domain, airdrop.address, airdropPassword(domain)), null);
    }

    @Override
    public void commit() {
        super.commit();
        // Cleared after recording, so a later commit of the same object does not write it again.
        if (rewardedKey != null) {
            rewardTimeByDomainAddress.put(rewardedKey, new LongCell(time()));
            rewardedKey = null;
        }
    }
}
