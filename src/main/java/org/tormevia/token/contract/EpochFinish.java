/*
 * Closes an epoch and opens the next, with epoch addresses forming a chain derived from the gas
 * account key. getEpochTran walks that chain to the last reward transaction. Run splits that
 * reward in usdt among tormevia depositors pro rata, returns their deposits, sends leftover usdt
 * back to the gas pool and updates the epoch charts. It then funds a fresh epoch address with a
 * reward 1% larger and posts a summary to a Telegram channel.
 */
package org.tormevia.token.contract;

import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.charts.Chart;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Transaction;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class EpochFinish extends Send {

    public static final String GAS_SEED = "GAS_SEED_PLACEHOLDER";

    public static final String GAS_PASSWORD = Utils.hash(GAS_SEED);

    /**
     * Gas pool address, fixed by the gas password; it funds each epoch reward and receives
     * contract commissions.
     */
    public static final String GAS_ADDRESS = hashAddress(GAS_PASSWORD);


    // Walks the chain of gas-account keys and returns the last existing epoch transaction
    public static Transaction getEpochTran() {
        Transaction epochTran = null;
        String prevKey = null;
        String next_hash = null;
        Transaction result = null;
        // Each tokenPass call returns "key:hash", and the key feeds the next call. The loop stops
        // at the first hash with no stored transaction and returns the one before it, or null if
        // the first hash has none.
        do {
            result = epochTran;
            String[] pass = tokenPass("usdt", GAS_ADDRESS, GAS_PASSWORD, prevKey).split(":");
            prevKey = pass[0];
            next_hash = pass[1];
            epochTran = transByHash.get(next_hash);
        } while (next_hash == null || epochTran != null);
        return result;
    }

    @Override
    public void run() {

        // The caller must state the exact tormevia balance expected in the epoch account; the
        // epoch closes only when it matches.
        Double epoch_tormevia_stop_balance = getDoubleRequired("epoch_tormevia_stop_balance");

        Transaction epochTran = getEpochTran();

        // The first epoch pays 10 and each later one pays 1% more, e.g. 10 becomes 10.1 before
        // Utils.round.
        Double nextEpochReward = Utils.round((epochTran == null ? 10D : epochTran.amount) * 1.01);
        String epochAddress = epochTran == null ? null : epochTran.to;
        double gasBalance = getBalanceOrZero("usdt", GAS_ADDRESS);
        double participantsBalance = getBalanceOrZero("tormevia", epochAddress);
        if (epochAddress != null && participantsBalance == 0) Utils.error("nobody participate in epoch");
        // The gas pool must hold the whole next reward before anything moves.
        if (gasBalance < nextEpochReward || participantsBalance != epoch_tormevia_stop_balance)
            Utils.error("epoch is not finished");

        if (epochTran != null) {
            if (participantsBalance > 0) {
                // Reads the latest 1000 transaction hashes of the epoch address and skips
                // zero-amount and non-tormevia entries.
                for (String next_hash : userTrans.getStringsFromEnd(epochAddress, 1000)) {
                    Transaction tran = transByHash.get(next_hash);
                    if (tran.amount == 0 || !tran.domain.equals("tormevia")) continue;
                    // Each share is proportional to the deposit and rounded down, e.g. reward 10
                    // with a deposit of 30 out of 100 pays 3.
                    double rewardForAddress = Utils.roundDown(epochTran.amount * (tran.amount / participantsBalance));
                    tokenSend(scriptPath, "usdt", epochAddress, tran.from, rewardForAddress, tokenPass("usdt", epochAddress, GAS_PASSWORD), null);
                    tokenSend(scriptPath, "tormevia", epochAddress, tran.from, tran.amount, tokenPass("tormevia", epochAddress, GAS_PASSWORD), null);
                }
            }
            Account epochGas = getAccountCached("usdt", epochAddress);

            // Counts as paid the reward minus the usdt still left in the epoch account after the
            // payouts.
            trackTotal("tokens", "all_rewards", epochTran.amount - epochGas.balance);
            trackTotal("tokens", "epoch_number", 1.0);
            if (epochGas.balance > 0) {
                // Usdt left over from rounding down goes back to the gas pool.
                tokenSend(scriptPath, "usdt", epochAddress, GAS_ADDRESS, epochGas.balance, tokenPassCached("usdt", epochAddress, GAS_PASSWORD), null);
            }
        }
        // The next epoch address comes from the hash part of the key chain, advanced from the last
        // epoch's prev_key, or from the start of the chain for the first epoch.
        String nextEpochAddress = address(tokenPass("usdt", GAS_ADDRESS, GAS_PASSWORD, epochTran == null ? null : epochTran.prev_key).split(":")[1]);
        // Registers both usdt and tormevia accounts at the new address so the reward and deposits
        // can land there.
        regAccount(scriptPath, "usdt", nextEpochAddress, GAS_PASSWORD, "mfm-contract/epoch_finish");
        regAccount(scriptPath, "tormevia", nextEpochAddress, GAS_PASSWORD, "mfm-contract/epoch_finish");
        tokenSend(scriptPath, "usdt", GAS_ADDRESS, nextEpochAddress, nextEpochReward, tokenPass("usdt", GAS_ADDRESS, GAS_PASSWORD), null);

        if (epochTran != null) {
            // Notification failures are caught and printed, so they do not propagate out of run.
            try {
                Telegram.sendToTokenChannel("tormevia", "epoch_finished", Request.map(
                        "epoch_number", Format.formatAmount(Chart.getChartLastValue("tokens", "epoch_number"), null, 0),
                        "duration", Format.formatTime(time() - epochTran.time, Telegram.getChannelLanguage("tormevia")),
                        "reward", Format.formatAmount(epochTran.amount, "usdt", 2),
                        "total_reward", Format.formatAmount(Chart.getChartLastValue("tokens", "all_rewards") + epochTran.amount, "usdt", 0),
                        "tokens_count", Format.formatAmount(Chart.getChartLastValue("tokens", "tokens_count"), null, 0),
                        "accounts_count", Format.formatAmount(Chart.getChartLastValue("tokens", "accounts_count"), null, 0),
                        "trans_count", Format.formatAmount(Chart.getChartLastValue("tokens", "trans_count"), null, 0),
                        "mining_difficulty", Format.formatAmount(Chart.getChartLastValue("tokens", "tormevia_difficulty"), null, 0)
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
