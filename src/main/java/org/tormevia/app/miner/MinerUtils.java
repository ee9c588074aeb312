/*
 * Holds the miner app's settings-derived keys and its stored maps. Each seed from settings is
 * hashed into a password and that password into an address. MINER_PASSWORD also seeds each user's
 * miner password in the other classes, and ENERGY_ADDRESS receives the energy payments.
 */
package org.tormevia.app.miner;

import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.model.String64;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public abstract class MinerUtils extends Utils {
    static final String APP = "miner";

    public static final String MINER_SEED = Settings.get(APP, "miner_seed");
    public static final String MINER_PASSWORD = hash(MINER_SEED);
    public static final String MINER_ADDRESS = Send.hashAddress(MINER_PASSWORD);

    public static final String ENERGY_SEED = Settings.get(APP, "energy_seed");
    public static final String ENERGY_PASSWORD = hash(ENERGY_SEED);
    public static final String ENERGY_ADDRESS = Send.hashAddress(ENERGY_PASSWORD);

    /**
     * Keyed by user address; the second map points from a miner address back to its user address.
     */
    public static final BigMap<MinerAccount> minerAccountsByAddress = new BigMap<>(APP, "minerAccounts", MinerAccount.class);
    public static final BigMap<String64> userAddressByMinerAddress = new BigMap<>(APP,
            "minerAddressByUserAddress", String64.class);
}
