/*
 * Polls toncenter's getTransactions for the configured TON deposit address and credits incoming
 * messages by sending the the-open-network token. Its cursor is a logical time (lt) persisted in
 * tonLastScannedLt and passed as to_lt on each request; every transaction with an id advances it,
 * credited or not. Fetch errors and empty or failed responses are retried after a short sleep,
 * while a failed credit propagates out of onTimer.
 */
package org.tormevia.app.deposit;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.tormevia.app.deposit.model.AddressLock;
import org.tormevia.gdb.BigArray;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.gdb.model.String64;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class Ton implements InfiniteTimer.Callback {
    public static final String NETWORK = "o";
    public static final String TON = "the-open-network";

    private static final String DEPOSIT_ADDRESS = Settings.get("deposit", Ton.class.getSimpleName() + "_deposit_address");
    public static final String CONTRACT = "mfm/send?n=" + NETWORK + "&a=" + DEPOSIT_ADDRESS;
    public static final String SEED = Settings.get("deposit", Ton.class.getSimpleName() + "_seed");
    public static final String PASSWORD = Utils.hash(SEED);
    public static final String ADDRESS = Send.hashAddress(PASSWORD);

    public static final double NANOTON_IN_TON = 1e9;
    public static final double MIN_DEPOSIT_TON = 0.001;

    private static final long LAST_SCANNED_LT = 600000000000L;

    private static final Gson gson = new Gson();
    BigArray<LongCell> tonLastScannedLt = new BigArray<>(DepositUtils.APP, "tonLastScannedLt", LongCell.class);

    @Override
    public void onTimer() throws Exception {
        // Resumes from the stored lt itself, or from LAST_SCANNED_LT when nothing is stored.
        long lastLt = tonLastScannedLt.size() > 0
                ? tonLastScannedLt.get(tonLastScannedLt.size() - 1).value
                : LAST_SCANNED_LT;

        while (true) {
            TonResponse response;
            try {
                String url = Settings.get("deposit", "toncenter_url", "https://toncenter.com/api/v2") + "/getTransactions?address=" + DEPOSIT_ADDRESS
                        + "&limit=10&to_lt=" + lastLt + "&archival=true";
                String json = Request.get(url);
                response = gson.fromJson(json, TonResponse.class);
            } catch (Exception e) {
                // Any request or JSON error waits 3 seconds and retries with the same cursor.
                TimeUnit.SECONDS.sleep(3);
                continue;
            }

            // An empty batch also waits, 5 seconds, so an idle address is polled at that pace
            // rather than in a tight loop.
            if (response == null || !response.ok || response.result == null || response.result.isEmpty()) {
                TimeUnit.SECONDS.sleep(5);
                continue;
            }

            Collections.reverse(response.result); // toncenter lists newest first; lastLt must end at the newest
            for (TonTransaction tx : response.result) {
                // Value is in nanoton, e.g. 1,500,000,000 becomes 1.5 TON; the 0.001 TON minimum
                // is 1,000,000 nanoton. Messages without a source are never credited.
                double amountTon = tx.in_msg == null ? 0 : tx.in_msg.value / NANOTON_IN_TON;
                // a skipped transaction moves the cursor too, else the same batch comes back
                if (tx.in_msg != null && tx.in_msg.source != null && amountTon >= MIN_DEPOSIT_TON) {
                    // The hash keys the deposit in tranIdToUserAddress; without one, the lt as
                    // text is used, or 0 when there is no id at all.
                    String txHash = tx.transaction_id != null && tx.transaction_id.hash != null
                            ? tx.transaction_id.hash
                            : String.valueOf(tx.transaction_id != null ? tx.transaction_id.lt : 0);

                    onTonDeposit(txHash, amountTon);
                }

                if (tx.transaction_id != null) {
                    // Each lt is persisted right after its transaction is handled, so a crash
                    // mid-batch resumes after the last finished transaction.
                    tonLastScannedLt.add(new LongCell(tx.transaction_id.lt));
                    lastLt = tx.transaction_id.lt;
                }
            }
        }
    }

    private void onTonDeposit(String txHash, double amountTon) {
        try {
            // The lock holder of the deposit address is credited whatever its deadline; otherwise
            // NodeInit.USER_ADDRESS.
            String userAddress = NodeInit.USER_ADDRESS;
            AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
            if (lock != null) {
                userAddress = lock.user_address;
            }

            DepositUtils.tranIdToUserAddress.put(txHash, new String64(userAddress));
            Send.request(CONTRACT, TON, ADDRESS, userAddress, Utils.roundDown(amountTon),
                    Send.tokenPass(TON, ADDRESS, PASSWORD), null);

        } catch (Exception e) {
            System.err.println("[TON Deposit Error] " + e.getMessage());
            // not marked as scanned: the next tick credits it again
            throw new RuntimeException(e);
        }
    }

    /**
     * Gson fills these by field name; absent fields keep defaults, so a missing ok reads false and
     * missing lists or objects read null.
     */
    public static class TonResponse {
        boolean ok;
        List<TonTransaction> result;
    }

    public static class TonTransaction {
        TonMessage in_msg;
        TonTxId transaction_id;
    }

    public static class TonMessage {
        String source;
        double value; // в НаноТонах
    }

    public static class TonTxId {
        long lt;
        String hash;
    }
}
