/*
 * Runs a mining round for each active miner account on every timer tick: it pays energy in usdt
 * from the account's derived miner address, then searches for a nonce for each domain and sends
 * any nonce found to that domain's mint contract. Accounts whose energy payment fails are dropped
 * from the active map and the user is told over Telegram. MinerSend and ToggleDomain add accounts
 * to the active map, and ToggleDomain also calls calcMinerAccount directly.
 */
package org.tormevia.app.miner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.app.telegram.utils.FormatFront;
import org.tormevia.servers.model.Post;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Transaction;
import org.tormevia.token.contract.MiningInfo;
import org.tormevia.token.contract.Mint10;
import org.tormevia.token.contract.Mint100;
import org.tormevia.token.contract.Mint20;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Miner implements InfiniteTimer.Callback {

    /**
     * In-memory set of accounts the timer mines for, keyed by user address, held apart from the
     * BigMaps in MinerUtils.
     */
    public static final Map<String, MinerAccount> activeMinerAccountsByUserAddress = new HashMap<>();
    public static double gasForOneMinting = 0.0003;
    /**
     * Passed as the search budget: 0.0001 * 1e9 gives 100,000 hash attempts per domain per round.
     */
    public static double minerFor100kHashes = 0.0001;

    @Override
    public void onTimer() {
        // iterate over a copy: calcMinerAccount may remove accounts whose energy ran out
        for (MinerAccount minerAccount : new ArrayList<>(activeMinerAccountsByUserAddress.values())) {
            calcMinerAccount(minerAccount);
        }
    }

    /**
     * Any exception is caught and printed, so a failure ends only this account's round and the
     * timer goes on to the next account.
     */
    public static void calcMinerAccount(MinerAccount minerAccount) {

        try {
            if (Utils.isEmpty(minerAccount.domains)) {
                return;
            }

            // Same derivation as MinerSend, ToggleDomain and Withdrawal: the hash of
            // MINER_PASSWORD plus the user address is the password, and the miner address comes
            // from that.
            String minerPassword = Utils.hash(MinerUtils.MINER_PASSWORD + minerAccount.userAddress);
            String minerAddress = Send.hashAddress(minerPassword);
            try {
                // Energy cost is tariff times the number of domains, for example 0.0001 with three
                // domains gives 0.0003 before rounding.
                Send.request("usdt", minerAddress, MinerUtils.ENERGY_ADDRESS,
                        Format.round(minerAccount.tariff * minerAccount.getDomainList().length),
                        Send.tokenPass("usdt", minerAddress, minerPassword), null);
            } catch (Exception e) {
                // payment for energy failed: deactivate the account and notify the user
                activeMinerAccountsByUserAddress.remove(minerAccount.userAddress);

                // The latest transaction to the energy address supplies the elapsed time and txid
                // for the message; with none, or with no Telegram user, no message is sent.
                List<Transaction> trans = Send.getTrans("usdt", minerAddress, MinerUtils.ENERGY_ADDRESS, 0L, 1L);
                TelegramUser user = TelegramUtils.getUserByAddress(minerAccount.userAddress);
                if (trans.size() > 0 && user != null) {
                    Transaction lastTran = trans.get(0);

                    Telegram.sendToUser(user, "energy_finished",
                            Request.map("time_difference",
                                    FormatFront.formatTimeDiff(Utils.currentTimeSec() - lastTran.time,
                                            user.language_code), "txid",
                                    Format.formatHashShort(lastTran.next_hash)),
                            true);
                }
                // no energy, no mining this round
                return;
            }

            for (String domain : minerAccount.getDomainList()) {
                Long nonce = calcNonceByTariff(domain, minerFor100kHashes);
                if (nonce != null) {
                    mint(domain, minerAddress, minerPassword, nonce);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws random nonces in [0, 1e9) and returns the first whose hash of last_hash + domain +
     * nonce, read as hex, is divisible by difficulty. It returns null once tariff * 1e9 tries are
     * spent or the thread is interrupted; with difficulty 1 the first try succeeds.
     */
    public static Long calcNonceByTariff(String domain, double tariff) {
        MiningInfo.Response miningInfo = MiningInfo.request(domain);
        // A null last hash counts as empty and a null difficulty as 1, so the modulo below always
        // has a divisor.
        if (miningInfo.last_hash == null) {
            miningInfo.last_hash = "";
        }
        if (miningInfo.difficulty == null) {
            miningInfo.difficulty = 1L;
        }
        for (int i = 0; i < tariff * 1e9; i++) {

            long nonce = (long) (Math.random() * 1e9);

            String newHash = Utils.hash(miningInfo.last_hash + domain + nonce);

            BigInteger hashNumber = new BigInteger(newHash, 16);

            hashNumber = hashNumber.mod(BigInteger.valueOf(miningInfo.difficulty));

            if (hashNumber.equals(BigInteger.ZERO)) {
                return nonce;
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

        }
        return null;
    }

    /**
     * Picks the mint endpoint from the bank's delegate name, and any other delegate sends nothing.
     * The gas pass uses the prev_key of the gas account from this fresh info.
     */
    static void mint(String domain, String subMinerAddress, String subMinerPassword, Long nonce) {
        MiningInfo.Response info = MiningInfo.request(domain, subMinerAddress);

        if (nonce != null) {
            Post endpoint = null;
            if ("mfm-contract/mint10".equals(info.bank.delegate)) {
                endpoint = new Mint10();
            } else if ("mfm-contract/mint20".equals(info.bank.delegate)) {
                endpoint = new Mint20();
            } else if ("mfm-contract/mint100".equals(info.bank.delegate)) {
                endpoint = new Mint100();
            }

            if (endpoint != null) {
                endpoint.run(info.bank.delegate, Request.map("domain", domain, "nonce", nonce,
                        "time", "" + Utils.currentTimeSec(), "gas_address", subMinerAddress, "gas_pass",
                        Send.tokenPass("usdt", subMinerAddress,
                                subMinerPassword,
                                info.gas_account.prev_key)));
            }

        }
    }

}
