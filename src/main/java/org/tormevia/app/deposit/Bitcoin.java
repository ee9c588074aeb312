/*
 * Polls the block API set by blockstream_url block by block and credits outputs paid to the
 * configured Bitcoin deposit address by sending the bitcoin token to a user. onTimer resumes from
 * the last height persisted in bitcoinLastScannedHeight, parses each raw block with bitcoinj and
 * passes matching outputs to bitcoinTranSuccess, which picks the recipient and records the
 * transaction id. Each finished height is appended to the persisted array, so the next tick
 * continues where this one stopped.
 */
package org.tormevia.app.deposit;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Block;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.params.MainNetParams;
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

public class Bitcoin implements InfiniteTimer.Callback {
    public static final String NETWORK = "b";
    public static final String BITCOIN = "bitcoin";
    private static final String API_URL = Settings.get("deposit", "blockstream_url", "https://blockstream.info/api");
    private static final String DEPOSIT_ADDRESS = Settings.get("deposit", Bitcoin.class.getSimpleName() + "_deposit_address");
    /**
     * Uses the same n and a query keys that DepositAddressLock reads back from a token's delegate
     * string.
     */
    public static String CONTRACT = "mfm/send?n=" + Bitcoin.NETWORK + "&a=" + DEPOSIT_ADDRESS;
    public static final String SEED = Settings.get("deposit", Bitcoin.class.getSimpleName() + "_seed");
    public static final String PASSWORD = Utils.hash(SEED);
    public static final String ADDRESS = Send.hashAddress(PASSWORD);

    public static final long BLOCK_GENERATE_MINUTES = 1;
    public static double SATOSHI_IN_BITCOIN = 100_000_000;
    /**
     * 10,000 satoshi, that is 0.0001 BTC.
     */
    public static double MIN_DEPOSIT_SATOSHI = SATOSHI_IN_BITCOIN / 10000;

    NetworkParameters mainnet = MainNetParams.get();
    private static final long LAST_SCANNED_HEIGHT = 913908;
    BigArray<LongCell> bitcoinLastScannedHeight = new BigArray<>(DepositUtils.APP, "bitcoinLastScannedHeight", LongCell.class);

    @Override
    public void onTimer() throws Exception {
        Context context = new Context(mainnet);
        // bitcoinj needs a Context bound to the current thread before blocks are built from bytes.
        Context.propagate(context);
        long lastTransScannedHeight;
        if (bitcoinLastScannedHeight.size() > 0) {
            var lastCell = bitcoinLastScannedHeight.get(bitcoinLastScannedHeight.size() - 1);
            lastTransScannedHeight = lastCell.value;
        } else {
            lastTransScannedHeight = LAST_SCANNED_HEIGHT;
        }

        // The loop has no exit of its own; it ends only when a request or parse throws, and
        // because a height is stored only after its whole block is handled, the next tick begins
        // with that unfinished block again.
        while (true) {
            // Incremented before the fetch, so with nothing stored the first block scanned is the
            // one after LAST_SCANNED_HEIGHT.
            lastTransScannedHeight++;

            String hash = Request.get(API_URL + "/block-height/" + lastTransScannedHeight);
            String url = API_URL + "/block/" + hash + "/raw";
            byte[] blockBytes = Request.getBytes(url);

            Block block = new Block(mainnet, blockBytes);

            for (Transaction tran : block.getTransactions()) {
                for (TransactionOutput out : tran.getOutputs()) {
                    long valueSatoshi = out.getValue().getValue();
                    if (valueSatoshi >= MIN_DEPOSIT_SATOSHI) {
                        String address = null;
                        try {
                            // Scripts with no standard address make getToAddress throw; address
                            // then stays null and the output is ignored.
                            Address addressObj = out.getScriptPubKey().getToAddress(mainnet, true);
                            address = addressObj.toString();
                        } catch (Exception ignored) {
                        }
                        if (DEPOSIT_ADDRESS.equals(address)) {
                            bitcoinTranSuccess(out, tran);
                        }
                    }
                }
            }
            bitcoinLastScannedHeight.add(new LongCell(lastTransScannedHeight));
        }
    }

    /**
     * Converts satoshi to BTC, e.g. 25,000 satoshi gives 0.00025, and skips the send when rounding
     * down leaves zero. The recipient is the user holding the lock on the deposit address,
     * whatever its deadline, or NodeInit.USER_ADDRESS when there is no lock; the transaction id is
     * mapped to that user before the send.
     */
    public static void bitcoinTranSuccess(TransactionOutput out, Transaction tran) {
        long valueSatoshi = out.getValue().getValue();
        double deposit = Utils.roundDown(valueSatoshi / SATOSHI_IN_BITCOIN);
        if (deposit == 0) {
            return;
        }

        String userAddress = NodeInit.USER_ADDRESS;
        AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
        if (lock != null) {
            userAddress = lock.user_address;
        }
        DepositUtils.tranIdToUserAddress.put(tran.getTxId().toString(), new String64(userAddress));

        Send.request(CONTRACT, BITCOIN, ADDRESS, userAddress, Utils.roundDown(deposit),
                Send.tokenPass(BITCOIN, ADDRESS, PASSWORD), null);
    }
}
