/*
 * Scans Ethereum blocks through web3j and credits transfers to the configured deposit address by
 * sending the ethereum token to the lock holder or NodeInit.USER_ADDRESS. Unlike the Bitcoin and
 * BNB scanners, crediting is done inline and the height is stored before it is incremented, so
 * with nothing stored the starting constant itself is scanned.
 */
package org.tormevia.app.deposit;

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
import org.web3j.protocol.http.HttpService;

public class Ethereum implements InfiniteTimer.Callback {
    public static final String NETWORK = "e";
    public static final String ETHEREUM = "ethereum";
    private static final String DEPOSIT_ADDRESS = Settings.get("deposit", Ethereum.class.getSimpleName() + "_deposit_address");
    public static final String CONTRACT = "mfm/send?n=" + Ethereum.NETWORK + "&a=" + DEPOSIT_ADDRESS;
    public static final String SEED = Settings.get("deposit", Ethereum.class.getSimpleName() + "_seed");
    public static final String PASSWORD = Utils.hash(SEED);
    public static final String ADDRESS = Send.hashAddress(PASSWORD);
    private static final long LAST_SCANNED_HEIGHT = 23384082;
    public static double WEI_IN_ETHER = 1_000_000_000_000_000_000.0;
    public static double MIN_DEPOSIT_ETHER = 0.0001;
    public static final long BLOCK_GENERATE_SECONDS = 12;


    Web3j web3j = Web3j.build(new HttpService(Settings.get("deposit", "ethereum_rpc_url", "https://ethereum-rpc.publicnode.com")));

    BigArray<LongCell> ethereumLastScannedHeight = new BigArray<>(DepositUtils.APP, "ethereumLastScannedHeight", LongCell.class);

    @Override
    public void onTimer() throws Exception {
        // the stored height is already scanned, so resume from the next block
        long lastTransScannedHeight = ethereumLastScannedHeight.size() > 0 ? ethereumLastScannedHeight.get(ethereumLastScannedHeight.size() - 1).value + 1 : LAST_SCANNED_HEIGHT;

        // Loops until a call throws; a block whose processing fails is not stored and is fetched
        // again on the next tick.
        while (true) {
            EthBlock block = web3j.ethGetBlockByNumber(
                    new DefaultBlockParameterNumber(lastTransScannedHeight),
                    true
            ).send();

            for (EthBlock.TransactionResult result : block.getBlock().getTransactions()) {
                EthBlock.TransactionObject tx = (EthBlock.TransactionObject) result.get();
                // equalsIgnoreCase returns false for a null recipient, as in contract creation,
                // and ignores hex letter case.
                if (DEPOSIT_ADDRESS.equalsIgnoreCase(tx.getTo())) {
                    // Converted as a double, e.g. 200,000,000,000,000 wei gives 0.0002 ETH, above
                    // the 0.0001 minimum; the lock below is read without checking its deadline.
                    double deposit = tx.getValue().doubleValue() / WEI_IN_ETHER;
                    if (deposit >= MIN_DEPOSIT_ETHER) {
                        String userAddress = NodeInit.USER_ADDRESS;
                        AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
                        if (lock != null) {
                            userAddress = lock.user_address;
                        }
                        DepositUtils.tranIdToUserAddress.put(tx.getHash(), new String64(userAddress));
                        // The hash-to-user mapping is written before the send, so it remains even
                        // if the send request throws.
                        Send.request(CONTRACT, ETHEREUM, ADDRESS, userAddress, Utils.roundDown(deposit), Send.tokenPass(ETHEREUM, ADDRESS, PASSWORD), null);
                    }
                }
            }
            ethereumLastScannedHeight.add(new LongCell(lastTransScannedHeight));
            lastTransScannedHeight++;
        }
    }
}
