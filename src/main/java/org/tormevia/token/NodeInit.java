/*
 * Seeds a fresh master node. The constructor registers eight tokens, each owned by a contract
 * address, then moves opening balances and registers the TG user's accounts. Every password is
 * Utils.hash of a seed, and every address is Mint.hashAddress of that password, so a seed fixes
 * both. The TG, user and SEL seeds come from the "tokens" settings, under keys prefixed with
 * NodeInit_.
 */
package org.tormevia.token;

import org.tormevia.app.deposit.Bitcoin;
import org.tormevia.app.deposit.Bnb;
import org.tormevia.app.deposit.Ethereum;
import org.tormevia.app.deposit.Ton;
import org.tormevia.app.deposit.TronTrx;
import org.tormevia.app.deposit.TronUsdt;
import org.tormevia.token.base.AccountInfo;
import org.tormevia.token.base.Send;
import org.tormevia.token.contract.Mint;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class NodeInit {
    /**
     * Fetches the account through the AccountInfo endpoint; tokenPass passes its prev_key to
     * Send.tokenPass along with the password.
     */
    public String getPrevKey(String domain, String address) {
        return AccountInfo.request(domain, address).account.prev_key;
    }

    public String tokenPass(String domain, String address, String password) {
        return Send.tokenPass(domain, address, password, getPrevKey(domain, address));
    }

    /**
     * The user address owns the whole supply and no delegate is set. The user also gets accounts
     * in usdt and in the new domain.
     */
    public static void regSimpleToken(String domain, Double supply, String user_seed) {
        String userPassword = Utils.hash(user_seed);
        String userAddress = Mint.hashAddress(userPassword);
        Send.regToken(domain, userAddress, userPassword, supply, null);

        Send.regAccount("usdt", userAddress, userPassword);
        Send.regAccount(domain, userAddress, userPassword);
    }

    /**
     * Unlike regSimpleToken, the supply goes to the address derived from contract_seed, and
     * delegate is passed through, for example "mfm-contract/mint20". The user seed only receives
     * accounts in usdt and the domain.
     */
    public static void regContractToken(String domain, Double supply, String contract_seed, String delegate, String user_seed) {
        String contractPassword = Utils.hash(contract_seed);
        String contractAddress = Mint.hashAddress(contractPassword);
        Send.regToken(domain, contractAddress, contractPassword, supply, delegate);

        String userPassword = Utils.hash(user_seed);
        String userAddress = Mint.hashAddress(userPassword);

        Send.regAccount("usdt", userAddress, userPassword);
        Send.regAccount(domain, userAddress, userPassword);
    }

    /**
     * Read from the setting key NodeInit_tg_user_seed; the two groups below follow the same seed,
     * password, address chain.
     */
    public static final String TG_USER_SEED = Settings.get("tokens", NodeInit.class.getSimpleName() + "_tg_user_seed");
    public static final String TG_USER_PASSWORD = Utils.hash(TG_USER_SEED);
    public static final String TG_USER_ADDRESS = Mint.hashAddress(TG_USER_PASSWORD);

    public static final String USER_SEED = Settings.get("tokens", NodeInit.class.getSimpleName() + "_user_seed");
    public static final String USER_PASSWORD = Utils.hash(USER_SEED);
    public static final String USER_ADDRESS = Mint.hashAddress(USER_PASSWORD);

    public static final String SEL_SEED = Settings.get("tokens", NodeInit.class.getSimpleName() + "_sel_seed");
    public static final String SEL_PASSWORD = Utils.hash(SEL_SEED);
    public static final String SEL_ADDRESS = Mint.hashAddress(SEL_PASSWORD);

    NodeInit() {
        // usdt is registered before any later call opens a usdt account for a user.
        regContractToken("usdt", 1e8, TronUsdt.SEED, TronUsdt.CONTRACT, USER_SEED);
        regContractToken("bitcoin", 21e6, Bitcoin.SEED, Bitcoin.CONTRACT, USER_SEED);
        regContractToken("binancecoin", 140e6, Bnb.SEED, Bnb.CONTRACT, USER_SEED);
        regContractToken("ethereum", 120e6, Ethereum.SEED, Ethereum.CONTRACT, USER_SEED);
        regContractToken("tron", 1e11, TronTrx.SEED, TronTrx.CONTRACT, USER_SEED);
        regContractToken("the-open-network", 5e9, Ton.SEED, Ton.CONTRACT, USER_SEED);

        regContractToken("tormevia", 1e4, "<CONTRACT_SEED_PHRASE>", "mfm-contract/mint20", USER_SEED);
        // selenium's user accounts go to the SEL seed instead of USER_SEED.
        regContractToken("selenium", 1e6, "<CONTRACT_SEED_PHRASE>", "mfm-contract/mint100", SEL_SEED);

        // Moves 1e4 usdt from the deposit contract address to the user. The next line sends 20 of
        // it from the user to SEL, so these two must stay in this order.
        Send.request(TronUsdt.CONTRACT, "usdt", TronUsdt.ADDRESS, USER_ADDRESS, 1e4, Send.tokenPass("usdt", TronUsdt.ADDRESS, TronUsdt.PASSWORD), null);
        Send.request("usdt", USER_ADDRESS, SEL_ADDRESS, 20d, Send.tokenPass("usdt", USER_ADDRESS, USER_PASSWORD), null);

        Send.request(Bitcoin.CONTRACT, "bitcoin", Bitcoin.ADDRESS, USER_ADDRESS, 1d, Send.tokenPass("bitcoin", Bitcoin.ADDRESS, Bitcoin.PASSWORD), null);
        Send.request(Ethereum.CONTRACT, "ethereum", Ethereum.ADDRESS, USER_ADDRESS, 1d, Send.tokenPass("ethereum", Ethereum.ADDRESS, Ethereum.PASSWORD), null);

        // The TG user gets accounts only in usdt and tormevia.
        Mint.regAccount("usdt", TG_USER_ADDRESS, TG_USER_PASSWORD);
        Mint.regAccount("tormevia", TG_USER_ADDRESS, TG_USER_PASSWORD);

        System.out.println("init finished");
    }
}
