/*
 * Polls TronGrid for TRC-20 USDT transfers into one configured deposit address and credits each
 * new one. Each onTimer tick fetches up to 100 incoming token transfers filtered to the USDT
 * contract. It skips any whose id is already in DepositUtils.tranIdToUserAddress, any at or below
 * the stored timestamp mark and any under TRON_USDT_MIN_DEPOSIT, and hands the rest to
 * tronTranSuccess. That method chooses the user from an AddressLock on the deposit address or else
 * NodeInit.USER_ADDRESS, records the id, sends the same amount as usdt, and adds it to the user's
 * total_deposited. TRONGRID_API_KEY and TRONGRID_URL are also read by TronTrx.
 */
package org.tormevia.app.deposit;

import java.util.List;

import org.tormevia.app.deposit.model.AddressLock;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.gdb.BigArray;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.gdb.model.String64;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class TronUsdt implements InfiniteTimer.Callback {

    public static final String TRONGRID_API_KEY = Settings.get("deposit", "trongrid_api_key");
    /**
     * Defaults to the public TronGrid endpoint when the trongrid_url setting is absent.
     */
    public static final String TRONGRID_URL = Settings.get("deposit", "trongrid_url", "https://api.trongrid.io");

    private static final String DEPOSIT_ADDRESS = Settings.get("deposit", TronUsdt.class.getSimpleName() + "_deposit_address");

    public static final String NETWORK = "t";

    public static final String CONTRACT = "mfm/send?n=" + NETWORK + "&a=" + DEPOSIT_ADDRESS;

    public static final String SEED = Settings.get("deposit", TronUsdt.class.getSimpleName() + "_seed");

    public static final String PASSWORD = Utils.hash(SEED);

    public static final String ADDRESS = Send.hashAddress(PASSWORD);

    public static final int TRON_USDT_CHECK_INTERVAL_SECONDS = 10;

    public static final Double USDT_IN_TRON_USDT = 1_000_000.0;

    public static final Double TRON_USDT_MIN_DEPOSIT = 0.0001;

    /**
     * Although the setting and store names say height, the values held and compared are
     * block_timestamp values; this one is used only while the store is empty.
     */
    private static final long LAST_SCANNED_TIMESTAMP = Settings.getLong("deposit", TronUsdt.class.getSimpleName() + "_deposit_start_height", 0L);

    // INSTANCE
    BigArray<LongCell> tronUsdtLastScannedTimestamp = new BigArray<>("deposit","tronUsdtLastScannedHeight", LongCell.class);

    @Override
    public void onTimer() throws Exception {
        String responseStr = Request.get(
            TRONGRID_URL + "/v1/accounts/" + DEPOSIT_ADDRESS + "/transactions/trc20",
            Request.map(
                "limit", "100",
                "only_to", "true",
                "contract_address", "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t" // USDT contract address on Tron
            ),
            Request.stringMap(
                "TRON-PRO-API-KEY", TRONGRID_API_KEY
            )
        );
        TronGridResponse response = Utils.gson.fromJson(responseStr, TronGridResponse.class);

        long lastScannedTimestamp = tronUsdtLastScannedTimestamp.size() > 0 ? tronUsdtLastScannedTimestamp.get(tronUsdtLastScannedTimestamp.size() - 1).value : LAST_SCANNED_TIMESTAMP;
        for (TronTransaction tran : response.data) {
            // A non-null entry means tronTranSuccess already handled this transaction id, so the
            // condition below leaves it alone on later ticks.
            String64 userAddress = DepositUtils.tranIdToUserAddress.get(tran.transaction_id);

            // USDT on Tron has 6 decimals
            double amount = Utils.roundDown(Long.parseLong(tran.value) / USDT_IN_TRON_USDT);
            // Example: a value string of 1500000 becomes 1.5 USDT, which passes the 0.0001
            // minimum.
            if(userAddress == null && tran.block_timestamp > lastScannedTimestamp && amount >= TRON_USDT_MIN_DEPOSIT) {
                tronTranSuccess(tran.transaction_id, amount);
                // The local mark is not re-read inside the loop, so a newly appended timestamp
                // only takes effect on the next tick.
                tronUsdtLastScannedTimestamp.add(new LongCell(tran.block_timestamp));
            }
        }


    }

    public static void tronTranSuccess(String transactionId, double amount) {
        String user_address = NodeInit.USER_ADDRESS;
        AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
        if(lock != null) user_address = lock.user_address;
        DepositUtils.tranIdToUserAddress.put(transactionId, new String64(user_address));

        // transfer tokens to user_address
        Send.request(CONTRACT, "usdt", ADDRESS, user_address, amount, Send.tokenPass("usdt", ADDRESS, PASSWORD), null);

        // update total_deposited
        TelegramUser user = DepositUtils.getUserByAddress(user_address);
        // total_deposited is raised only when a user is found for the address; the updated object
        // is then stored back under its id as a string.
        if(user != null) {
            user.total_deposited += amount;
            DepositUtils.usersByUserId.put("" + user.id, user);
        }
    }

    // RESPONSE JSON CLASS

    class TronGridResponse {
        List<TronTransaction> data;
    }

    class TronTransaction {
        String transaction_id;
        /**
         * Raw token units as a decimal string, parsed with Long.parseLong before dividing by
         * 1,000,000.
         */
        String value;
        long block_timestamp;
        String from;
        String to;
        TokenInfo token_info;
    }

    class TokenInfo {
        String symbol;
        String address;
        int decimals;
        String name;
    }
}
