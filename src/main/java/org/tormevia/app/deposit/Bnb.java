/*
 * Scans BNB Smart Chain blocks through web3j and credits plain transfers to the configured deposit
 * address by sending the binancecoin token to a user. Heights resume from bnbLastScannedHeight and
 * are appended after each block, as in the Bitcoin scanner; amounts stay BigDecimal until
 * bnbTranSuccess converts them.
 */
package org.tormevia.app.deposit;

import java.math.BigDecimal;

import org.tormevia.app.deposit.model.AddressLock;
import org.tormevia.gdb.BigArray;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.gdb.model.String64;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.http.HttpService;

public class Bnb implements InfiniteTimer.Callback {
    public static final String NETWORK = "n";
    public static final String BINANCE_COIN = "binancecoin";
    private static final String DEPOSIT_ADDRESS = Settings.get("deposit", Bnb.class.getSimpleName() + "_deposit_address");
    public static final String CONTRACT = "mfm/send?n=" + NETWORK + "&a=" + DEPOSIT_ADDRESS;
    public static final String SEED = Settings.get("deposit", Bnb.class.getSimpleName() + "_seed");
    public static final String PASSWORD = Utils.hash(SEED);
    public static final String ADDRESS = Send.hashAddress(PASSWORD);

    public static final long BLOCK_GENERATE_SECONDS = 10;
    public static final BigDecimal WEI_IN_BNB = BigDecimal.TEN.pow(18);
    public static final BigDecimal MIN_DEPOSIT_BNB = new BigDecimal("0.0001");

    private static final long LAST_SCANNED_HEIGHT = 63219198;

    private final Web3j web3 = Web3j.build(new HttpService(Settings.get("deposit", "bnb_rpc_url", "https://bsc-dataseed.bnbchain.org")));
    private final BigArray<LongCell> bnbLastScannedHeight =
            new BigArray<>(DepositUtils.APP, "bnbLastScannedHeight", LongCell.class);

    @Override
    public void onTimer() throws Exception {
        long lastScannedHeight;
        if (bnbLastScannedHeight.size() > 0) {
            var lastCell = bnbLastScannedHeight.get(bnbLastScannedHeight.size() - 1);
            lastScannedHeight = lastCell.value;
        } else {
            lastScannedHeight = LAST_SCANNED_HEIGHT;
        }

        // Runs until a call throws; the height is stored only after the block is fully handled, so
        // a failed block is fetched again on the next tick.
        while (true) {
            lastScannedHeight++;

            // The true flag asks for full transaction objects, which is why each result can be
            // cast to Transaction below.
            EthBlock block = web3.ethGetBlockByNumber(
                    new DefaultBlockParameterNumber(lastScannedHeight),
                    true
            ).send();

            for (EthBlock.TransactionResult<?> result : block.getBlock().getTransactions()) {
                Transaction tx = (Transaction) result.get();
                // getTo is null for contract creation; the comparison ignores case because hex
                // addresses may be written in mixed case.
                if (tx.getTo() != null && tx.getTo().equalsIgnoreCase(DEPOSIT_ADDRESS)) {
                    // Division by a power of ten always terminates, so divide without a scale
                    // cannot throw; e.g. 150,000,000,000,000 wei gives 0.00015 BNB, which passes
                    // the 0.0001 minimum.
                    BigDecimal valueBNB = new BigDecimal(tx.getValue())
                            .divide(WEI_IN_BNB);
                    if (valueBNB.compareTo(MIN_DEPOSIT_BNB) >= 0) {
                        bnbTranSuccess(tx, valueBNB);
                    }
                }
            }

            bnbLastScannedHeight.add(new LongCell(lastScannedHeight));
        }
    }

    /**
     * Converts to double and rounds down, skipping zero results, then credits the lock holder of
     * the deposit address or NodeInit.USER_ADDRESS and maps the transaction hash to that user
     * before sending.
     */
    public static void bnbTranSuccess(Transaction tx, BigDecimal valueBNB) {
        double deposit = Utils.roundDown(valueBNB.doubleValue());
        if (deposit == 0) {
            return;
        }

        String userAddress = NodeInit.USER_ADDRESS;
        AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
        if (lock != null) {
            userAddress = lock.user_address;
        }

        DepositUtils.tranIdToUserAddress.put(tx.getHash(), new String64(userAddress));

        Send.request(CONTRACT, BINANCE_COIN, ADDRESS, userAddress, deposit,
                Send.tokenPass(BINANCE_COIN, ADDRESS, PASSWORD), null);
    }
}
