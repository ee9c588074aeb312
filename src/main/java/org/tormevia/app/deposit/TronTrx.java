/*
 * Polls TronGrid for plain TRX transfers into one configured deposit address and credits each new
 * one. On every onTimer tick it fetches up to 100 incoming transactions and reverses them to
 * oldest-first. It keeps only successful TransferContract entries that lie above the stored block
 * mark and reach TRX_MIN_DEPOSIT, and passes each to tronTranSuccess. tronTranSuccess picks the
 * user from any AddressLock on the deposit address, records the transaction id in
 * DepositUtils.tranIdToUserAddress and issues a Send.request for the same amount from ADDRESS. The
 * block mark lives in tronTrxLastScannedBlock, which gets one appended cell per credited transfer,
 * and its last cell is read back on the next tick.
 */
package org.tormevia.app.deposit;

import java.util.Collections;
import java.util.List;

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

public class TronTrx implements InfiniteTimer.Callback {

    public static final String TRON = "tron";

    /**
     * Read from the deposit settings under the key TronTrx_deposit_address; it is both the polled
     * account and part of CONTRACT.
     */
    private static final String DEPOSIT_ADDRESS = Settings.get("deposit", TronTrx.class.getSimpleName() + "_deposit_address");

    public static final String NETWORK = "trx";

    /**
     * With NETWORK set to trx this reads mfm/send?n=trx&a= followed by the deposit address.
     */
    public static final String CONTRACT = "mfm/send?n=" + NETWORK + "&a=" + DEPOSIT_ADDRESS;

    public static final String SEED = Settings.get("deposit", TronTrx.class.getSimpleName() + "_seed");

    public static final String PASSWORD = Utils.hash(SEED);

    /**
     * PASSWORD is a hash of the configured seed and ADDRESS is derived from PASSWORD, so the
     * sending address and the token pass given to Send.request both change if the seed setting
     * changes.
     */
    public static final String ADDRESS = Send.hashAddress(PASSWORD);

    public static final int TRX_CHECK_INTERVAL_SECONDS = 10;

    public static final Double SUN_IN_TRX = 1_000_000.0;

    /**
     * With SUN_IN_TRX at 1,000,000 this threshold equals 100 SUN.
     */
    public static final Double TRX_MIN_DEPOSIT = 0.0001;

    /**
     * Starting mark used only while tronTrxLastScannedBlock is empty; with the default 0 every
     * returned block counts as new.
     */
    private static final long LAST_SCANNED_BLOCK = Settings.getLong("deposit", TronTrx.class.getSimpleName() + "_deposit_start_block", 0L);

    // INSTANCE
    BigArray<LongCell> tronTrxLastScannedBlock = new BigArray<>("deposit","tronTrxLastScannedBlock", LongCell.class);

    @Override
    public void onTimer() throws Exception {
        // Reuses TronUsdt's base URL and API key; only_to limits results to transfers received by
        // the deposit address, and at most 100 are returned per tick.
        String responseStr = Request.get(
            TronUsdt.TRONGRID_URL + "/v1/accounts/" + DEPOSIT_ADDRESS + "/transactions",
            Request.map("limit", "100", "only_to", "true"),
            Request.stringMap(
                "TRON-PRO-API-KEY", TronUsdt.TRONGRID_API_KEY
            )
        );
        TronGridResponse response = Utils.gson.fromJson(responseStr, TronGridResponse.class);

        // The newest credited block is the last cell appended, so reading the final element gives
        // the high-water mark.
        long lastScannedBlock = tronTrxLastScannedBlock.size() > 0 ? tronTrxLastScannedBlock.get(tronTrxLastScannedBlock.size() - 1).value : LAST_SCANNED_BLOCK;
        Collections.reverse(response.data); // TronGrid lists newest first; the last block stored must be the newest
        for (TronTransaction tran : response.data) {
            // Only the first ret entry's result is checked; anything not marked SUCCESS is
            // skipped.
            if(tran.raw_data == null || tran.raw_data.contract == null || tran.ret == null || !"SUCCESS".equals(tran.ret.get(0).contractRet)) continue;

            for(ContractWrapper contract : tran.raw_data.contract) {
                if(!"TransferContract".equals(contract.type)) continue;

                long amountSun = contract.parameter.value.amount; // in SUN
                // Example: 2,000,000 SUN divided by 1,000,000 gives 2.0 TRX before roundDown.
                double amountTrx = Utils.roundDown(amountSun / SUN_IN_TRX);

                // The mark stays fixed for this pass, so every qualifying transfer with a block
                // above it is credited, including several that share a block.
                if(tran.blockNumber > lastScannedBlock && amountTrx >= TRX_MIN_DEPOSIT) {
                    tronTranSuccess(tran.txID, amountTrx);
                    tronTrxLastScannedBlock.add(new LongCell(tran.blockNumber));
                }
            }
        }


    }

    public static void tronTranSuccess(String transactionId, double amount) {
        String user_address = NodeInit.USER_ADDRESS;
        AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
        if(lock != null) user_address = lock.user_address;
        DepositUtils.tranIdToUserAddress.put(transactionId, new String64(user_address));

        // transfer tokens to user_address
        Send.request(CONTRACT, TRON, ADDRESS, user_address, amount, Send.tokenPass(TRON, ADDRESS, PASSWORD), null);
    }

    // RESPONSE JSON CLASS

    // {
    //   "data": [
    //     {
    //       "txID": "ef238a25dc4142137db4d8747f48108ee8faec49c5941589cca8f38af9c674b8",
    //       "raw_data": {
    //         "contract": [
    //           {
    //             "parameter": {
    //               "value": {
    //                 "amount": 2000000,
    //                 "owner_address": "TXxxx",
    //                 "to_address": "TYyyy"
    //               },
    //               "type_url": "type.googleapis.com/protocol.TransferContract"
    //             },
    //             "type": "TransferContract"
    //           }
    //         ],
    //         "ref_block_hash": "f5f52537fb30d396",
    //         "expiration": 1758361923000,
    //         "ref_block_bytes": "7d1d",
    //         "timestamp": 1758361866325
    //       },
    //       "raw_data_hex": "0a027d1d22087...",
    //       "block_timestamp": 1758361881000,
    //       "blockNumber": 80950001,
    //       "ret": [{"contractRet": "SUCCESS"}]
    //     }
    //   ],
    //   "success": true,
    //   "meta": {
    //     "at": 1758361924377,
    //     "fingerprint": "...",
    //     "links": {
    //       "next": "https://api.trongrid.io/v1/accounts/TXxxx/transactions?fingerprint=...&limit=1"
    //     },
    //     "page_size": 1
    //   }
    // }

    class TronGridResponse {
        List<TronTransaction> data;
    }

    class TronTransaction {
        String txID;
        long blockNumber;
        long block_timestamp;
        RawData raw_data;
        List<Ret> ret;
    }

    class Ret {
        String contractRet;
    }

    class RawData {
        List<ContractWrapper> contract;
    }

    class ContractWrapper {
        String type;
        Parameter parameter;
    }

    class Parameter {
        Value value;
    }

    class Value {
        long amount;
        String owner_address;
        String to_address;
    }
}
