/*
 * Checks a proof of work for one token domain. The SHA-256 of the stored last hash, the domain and
 * the nonce, read as a hex number, must divide evenly by the stored difficulty. The reward is then
 * paid and difficulty moved by a tenth, at least one. Hash, difficulty and time are stored under
 * mining/<domain>/, and the token's difficulty fields and chart are updated. Subclasses give the
 * yearly percentage.
 */
package org.tormevia.token.contract;

import java.math.BigInteger;

import org.tormevia.charts.Chart;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

/**
 * Proof-of-work minting: a valid nonce moves the per-minute reward from the token's bank to the
 * gas payer and retunes the difficulty towards one mint a minute.
 */
public abstract class Mint extends Contract {

    /**
     * The password is a fixed hash, so run can build the pass for sends from MINING_ADDRESS itself
     * through tokenPass.
     */
    private static final String MINING_PASSWORD = Utils.hash("<CONTRACT_SEED_PHRASE>");
    public static final String MINING_ADDRESS = hashAddress(MINING_PASSWORD);

    private static final long MINT_INTERVAL_SEC = 60;
    /**
     * 365 * 24 * 60 is 525600, computed in int and then widened to double.
     */
    private static final double MINUTES_IN_YEAR = 365 * 24 * 60;

    abstract double getPercentInYear();

    @Override
    public void run() {
        String domain = getRequired("domain");
        Long nonce = getLongRequired("nonce");
        String gasAddress = getAddress("gas_address");

        String path = "mining/" + domain + "/";
        String lastHash = dataGet(path + "last_hash");
        if (lastHash == null) lastHash = "";
        // With no stored difficulty it is 1, and every number divides by 1, so the first mint of a
        // domain accepts any nonce.
        long difficulty = dataGetLong(path + "difficulty", 1L);
        Long lastTime = dataGetLong(path + "last_time");

        String newHash = Utils.hash(lastHash + domain + nonce);
        // Roughly one hash in difficulty passes, e.g. about one in 10 at difficulty 10; on failure
        // Utils.error throws and nothing is sent or stored.
        if (!new BigInteger(newHash, 16).mod(BigInteger.valueOf(difficulty)).equals(BigInteger.ZERO))
            Utils.error("invalid nonce");

        double reward = calcMintRewardPerMin(domain, getPercentInYear());
        // The reward is sent before any mining row is written, so if tokenSend throws, the last
        // hash, difficulty and time keep their old values.
        tokenSend(scriptPath, domain, MINING_ADDRESS, gasAddress, reward,
                tokenPass(domain, MINING_ADDRESS, MINING_PASSWORD), null);

        if (lastTime != null) {
            // Example: difficulty 25 gives step 2; a mint 40 s after the last raises it to 27, one
            // 90 s after lowers it to 23, exactly 60 s leaves it. Below 20 the step is 1, and
            // difficulty never falls under 1.
            long step = Math.max(1, difficulty / 10);
            long interval = time() - lastTime;
            if (interval < MINT_INTERVAL_SEC) {
                difficulty += step;
            } else if (interval > MINT_INTERVAL_SEC) {
                difficulty = Math.max(1, difficulty - step);
            }
        }

        // three rows: the gas Miner.gasForOneMinting counts
        dataSet(path + "last_hash", newHash);
        dataSet(path + "difficulty", "" + difficulty);
        dataSet(path + "last_time", "" + time());

        Token token = getToken(domain);
        token.difficulty = difficulty;
        // the chart gets this mint's value only on commit
        token.difficulty24 = Chart.getChartChange24hPercent(APP, domain + "_difficulty");
        token.mint_reward = reward;
        setToken(token);
        track(APP, domain + "_difficulty", difficulty);
    }

    public static double calcMintRewardPerMin(String domain, double percentInYear) {
        // Example: a mining balance of 1,000,000 at 10% a year gives 1,000,000 * 10 / 100 / 525600
        // ≈ 0.190258, cut to 0.1902.
        return Utils.roundDown(getBalanceOrZero(domain, MINING_ADDRESS) * percentInYear / 100 / MINUTES_IN_YEAR);
    }
}
