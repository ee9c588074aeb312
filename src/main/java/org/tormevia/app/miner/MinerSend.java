/*
 * Funds a user's miner address with usdt energy. It moves the amount from the payer, makes sure a
 * MinerAccount exists in both MinerUtils maps, marks it active for the Miner timer and sends the
 * recipient the new balance. deposit is the case where payers fund their own miner.
 */
package org.tormevia.app.miner;

import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.gdb.model.String64;
import org.tormevia.servers.model.Post;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.utils.Request;

public class MinerSend extends Post {

    @Override
    public void run() {
        String from = getRequired("from");
        String userAddress = getRequired("to");
        Double amount = getDouble("amount");
        String pass = getRequired("pass");

        // A zero amount is refused before any account is registered or money moves.
        if (amount == 0) {
            MinerUtils.error("amount is zero");
        }

        String minerPassword = MinerUtils.hash(MinerUtils.MINER_PASSWORD + userAddress);
        String minerAddress = Send.hashAddress(minerPassword);

        // The usdt account for the derived address is registered first, then the transfer below is
        // sent to it.
        Send.regAccount("usdt", minerAddress, minerPassword);

        //from address to miner address
        Send.request("usdt", from, minerAddress, amount, pass, null);

        MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(userAddress);
        // A new account is made when none is stored or the stored miner address has no usdt
        // account; both lookup maps are then updated together.
        if (minerAccount == null || Send.getAccount("usdt", minerAccount.minerAddress) == null) {
            minerAccount = new MinerAccount(userAddress, minerAddress, null, 0.0001);
            MinerUtils.minerAccountsByAddress.put(userAddress, minerAccount);
            MinerUtils.userAddressByMinerAddress.put(minerAddress, new String64(userAddress));
        } 

        Miner.activeMinerAccountsByUserAddress.put(userAddress, minerAccount);

        Account account = Send.getAccount("usdt", minerAddress);

        Telegram.sendToAddress(minerAccount.userAddress, "you_have_received_energy",
                Request.map("amount", Format.formatAmount(amount * 100, null), "total",
                        Format.formatAmount(account.balance, null),
                        "from", Format.formatAddress(from), "txid", "" + time()));

    }

    public void commit() {

    }

    public static void request(String from, String to, Double amount, String pass) {
        new MinerSend().run(null, Request.map("from", from,
                "to", to, "amount", amount, "pass", pass));
    }

    /**
     * The payer's address is also the user whose miner receives the funds.
     */
    public static void deposit(String from, Double amount, String gas_pass) {
        request(from, from, amount, gas_pass);
    }
}
