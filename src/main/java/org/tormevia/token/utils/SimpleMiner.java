/*
 * Each loop searches a nonce for Contract.TORMEVIA using Miner's tariff. It then submits a mint
 * call carrying the user's address and gas pass. When host is "localhost" the call runs in-process
 * through Mint20; for any other host it is POSTed.
 */
package org.tormevia.token.utils;

import java.util.Map;

import org.tormevia.app.miner.Miner;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.contract.Contract;
import org.tormevia.token.contract.Mint20;

/**
 * Mines tormevia for NodeInit's user, who pays the gas, until the thread is interrupted.
 */
public class SimpleMiner implements Runnable {

    private static final String MINT_PATH = "mfm-contract/mint20";

    private final String host;

    public SimpleMiner(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Long nonce = Miner.calcNonceByTariff(Contract.TORMEVIA, Miner.minerFor100kHashes);
            // once interrupted, calcNonceByTariff returns a nonce it has not checked
            if (nonce == null || Thread.currentThread().isInterrupted()) continue;
            try {
                Map<String, Object> params = Request.map(
                        "domain", Contract.TORMEVIA,
                        "nonce", "" + nonce,
                        "gas_address", NodeInit.USER_ADDRESS,
                        "gas_pass", Send.tokenPass(Contract.GAS_DOMAIN, NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD));
                // Only the exact string "localhost" runs the contract locally; any other host is
                // used as a base URL and the call goes to host + "/" + MINT_PATH.
                if ("localhost".equals(host)) {
                    new Mint20().run(MINT_PATH, params);
                } else {
                    Request.post(host + "/" + MINT_PATH, params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
