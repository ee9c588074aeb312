/*
 * Creates one polling timer per supported chain and adds the deposit lock routes on top of
 * Analytics. The timers are built in the static initializer, so each exists once per process as
 * soon as the class loads. Each timer pairs a chain checker with a poll interval tied to that
 * chain's block time and a second duration of thirty minutes. start() runs the parent startup and
 * then registers the wrapped-token domains with HedgeBot.
 */
package org.tormevia.app;

import java.time.Duration;

import org.tormevia.app.deposit.Bitcoin;
import org.tormevia.app.deposit.Bnb;
import org.tormevia.app.deposit.DepositAddressLock;
import org.tormevia.app.deposit.Ethereum;
import org.tormevia.app.deposit.Lock;
import org.tormevia.app.deposit.Ton;
import org.tormevia.app.deposit.TronTrx;
import org.tormevia.app.deposit.TronUsdt;
import org.tormevia.app.exchange.bot.HedgeBot;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Utils;

public class Deposit extends Analytics {

    public static final InfiniteTimer tronUsdtChecker;
    public static final InfiniteTimer tronTrxChecker;
    public static final InfiniteTimer bitcoinChecker;
    public static final InfiniteTimer ethereumChecker;
    public static final InfiniteTimer bnbChecker;
    public static final InfiniteTimer tonChecker;

    static {
        // Debug runs start from an empty deposit database.
        if(isDebugMode){
            Utils.deleteDirRecursively("db-deposit");
        }

        // The Tron and EVM checkers take their intervals in seconds from each class's constant,
        // Bitcoin takes its interval in minutes, and TON uses a fixed ten seconds.
        tronUsdtChecker = new InfiniteTimer(new TronUsdt(), Duration.ofSeconds(TronUsdt.TRON_USDT_CHECK_INTERVAL_SECONDS), Duration.ofMinutes(30));
        tronTrxChecker = new InfiniteTimer(new TronTrx(), Duration.ofSeconds(TronTrx.TRX_CHECK_INTERVAL_SECONDS), Duration.ofMinutes(30));
        bitcoinChecker = new InfiniteTimer(new Bitcoin(), Duration.ofMinutes(Bitcoin.BLOCK_GENERATE_MINUTES), Duration.ofMinutes(30));
        ethereumChecker = new InfiniteTimer(new Ethereum(), Duration.ofSeconds(Ethereum.BLOCK_GENERATE_SECONDS), Duration.ofMinutes(30));
        bnbChecker = new InfiniteTimer(new Bnb(), Duration.ofSeconds(Bnb.BLOCK_GENERATE_SECONDS), Duration.ofMinutes(30));
        tonChecker = new InfiniteTimer(new Ton(), Duration.ofSeconds(10), Duration.ofMinutes(30));
    }

    public Deposit(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public void start() throws Exception {
        super.start();

        // These are added only after super.start() returns, so the whole parent startup has run
        // before HedgeBot sees any of these domains.
        HedgeBot.wrappedDomains.add("bitcoin");
        HedgeBot.wrappedDomains.add("ethereum");
        HedgeBot.wrappedDomains.add("tron");
        HedgeBot.wrappedDomains.add("binancecoin");
        HedgeBot.wrappedDomains.add("the-open-network");

    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-deposit/deposit_address_block": return new DepositAddressLock();
            case "mfm-deposit/lock": return new Lock();
        }
        return super.getEndpoint(uri);
    }
}
