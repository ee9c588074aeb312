/*
 * Shared base for airdrop posts. It holds the stored airdrops per domain and a ranking by total
 * funded, and derives each domain's airdrop account password from a configured seed. Subclasses
 * queue changed airdrops with setAirdrop during run. commit then stores them in airdropByDomain
 * and the ranking, and only after that runs the base Send commit.
 */
package org.tormevia.app.airdrop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.gdb.BigMap;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public abstract class AirdropUtils extends Send {
    public static final String APP = "airdrop";

    private static final String AIRDROP_SEED = Settings.get(APP, "airdrop_seed");

    public static final BigMap<Airdrop> airdropByDomain = new BigMap<>(APP, "airdropByDomain", Airdrop.class);
    /**
     * Ranks by total funded and keeps at most 10 ids; the airdrops themselves are read back from
     * airdropByDomain.
     */
    static final org.tormevia.gdb.Top<Airdrop> topAirdrops = new org.tormevia.gdb.Top<>(
            APP, "topAirdrops", airdropByDomain, Comparator.comparingDouble(a -> a.total), 10);

    /**
     * Airdrops changed by this post; none is stored until commit.
     */
    private final List<Airdrop> airdropsNew = new ArrayList<>();

    /**
     * Password of the domain's airdrop account; its address is Send.hashAddress of it.
     */
    static String airdropPassword(String domain) {
        if (Utils.isEmpty(AIRDROP_SEED)) {
            Utils.error("airdrop seed is not set");
        }
        // Reward derives this password again from the domain to sign payouts from the airdrop
        // account.
        return Utils.hash(AIRDROP_SEED + domain);
    }

    void setAirdrop(Airdrop airdrop) {
        airdropsNew.add(airdrop);
    }

    @Override
    public void commit() {
        for (Airdrop airdrop : airdropsNew) {
            // Stored first, because Top.add ranks the airdrops it reads back from storage.
            airdropByDomain.put(airdrop.domain, airdrop);
            topAirdrops.add(airdrop);
        }
        airdropsNew.clear();
        super.commit();
    }
}
