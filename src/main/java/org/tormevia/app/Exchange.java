/*
 * Entry point and top of the node class chain. main builds an Exchange with an optional master
 * node taken from the first argument, starts it and then waits on standard input so the process
 * stays up. The constructor hooks a deposit listener that turns a matching deposit into a placed
 * order. start() creates liquidity and price bots for each token except usdt and launches the
 * periodic bots. getEndpoint adds the exchange routes, and an orderbook subscription refreshes
 * that domain's liquidity bot.
 */
package org.tormevia.app;

import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import org.tormevia.app.exchange.Cancel;
import org.tormevia.app.exchange.CancelAll;
import org.tormevia.app.exchange.LiquidityAdd;
import org.tormevia.app.exchange.LiquidityBot;
import org.tormevia.app.exchange.OrderBook;
import org.tormevia.app.exchange.Orders;
import org.tormevia.app.exchange.Place;
import org.tormevia.app.exchange.bot.HedgeBot;
import org.tormevia.app.exchange.bot.PricePump;
import org.tormevia.app.exchange.bot.SelfCostBot;
import org.tormevia.app.exchange.model.Order;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.servers.model.Subscription;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.contract.Contract;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Utils;

public class Exchange extends Docs {
    public static void main(String[] args) throws Exception {
        String masterNode = null;
        if( args.length >= 1) {
            masterNode = args[0];
        }
        new Exchange(masterNode).start();
        // hasNext blocks until input arrives or stdin closes, which keeps main alive while the
        // node runs.
        new Scanner(System.in).hasNext();
    }

    public Exchange(String masterNode) throws Exception {
        super(masterNode);

        Contract.depositListeners.add(tran->{
            // Orders held in Place.waitOrders under the sender's address are checked before
            // anything else.
            List<Order> waitOrderList = Place.waitOrders.get(tran.from);
            if(waitOrderList != null){
                for (Order order : waitOrderList) {
                    // A sell order matches a deposit of its own token for exactly the order
                    // amount, and a buy order matches a usdt deposit equal to its total. For
                    // example, a buy with a total of 5.0 is filled only by a usdt deposit of
                    // exactly 5.0, not 4.99, since the doubles are compared with ==.
                    if(order.is_sell == 1 && order.domain.equals(tran.domain) && order.amount == tran.amount
                            || order.is_sell == 0 && tran.domain.equals("usdt") && order.total == tran.amount){

                        // The sender is credited with the deposit, and then the order is run again
                        // through Place with its own fields as parameters.
                        Place.incBalance(tran.domain, tran.from, tran.amount);
                        new Place().run("", Utils.toMap(order));
                        // The removal inside the for-each is followed at once by return, so the
                        // loop never advances after the list changes.
                        waitOrderList.remove(order);

                        if(tran.domain.equals("usdt")){
                            TelegramUser user = TelegramUtils.getUserByAddress(tran.from);
                            if(user != null){
                                user.total_buy_exchange += tran.amount;
                                user.buy_exchange_count += 1;
                                TelegramUtils.usersByUserId.put("" + user.id, user);
                            }
                        }
                        return;
                    }
                }
            }
            // reached when no waiting order of the sender matched this deposit
            if(LiquidityBot.liquidityBots.values().stream().anyMatch(bot -> bot.bot_address.equals(tran.to))) {
                // bots are keyed by their token, so a usdt deposit is matched by address
                Place.incBalance(tran.domain, tran.to, tran.amount);
            }
        });
    }

    @Override
    public void start() throws Exception {
        super.start();

        // The loop starts at index 1, so the value at index 0 of tokensByDomain gets no bots. usdt
        // is skipped by name because buy orders pay in it.
        for (int i = 1 ; i < Contract.tokensByDomain.values.size() ; i++) {
            Token token = Contract.tokensByDomain.values.get(i);
            if(!token.domain.equals("usdt")){
                // computeIfAbsent keeps one bot per domain, so later calls from onMessage reuse
                // the same bot. refresh runs on both new and existing bots.
                LiquidityBot.liquidityBots.computeIfAbsent(token.domain, domain-> new LiquidityBot(domain)).refresh();
                PricePump.bots.computeIfAbsent(token.domain, domain-> new PricePump(domain)).refresh();
            }
        }


        // HedgeBot runs every minute, but only outside debug mode.
        if(!isDebugMode){
            new InfiniteTimer(new HedgeBot(), Duration.ofMinutes(1)).start();
        }

        new InfiniteTimer(new org.tormevia.app.exchange.bot.CanalBot("tormevia"), Duration.ofHours(1)).start();
        new InfiniteTimer(new org.tormevia.app.exchange.bot.SelfCostBot("tormevia"), Duration.ofHours(1)).start();
        new InfiniteTimer(new org.tormevia.app.exchange.bot.LiquidityPump("tormevia", 10), Duration.ofDays(1)).start();


        new InfiniteTimer(new org.tormevia.app.exchange.bot.MinerBot("tormevia"), Duration.ofMinutes(1)).start();


        // This relies on the loop above having made the "tormevia" bot. The self-cost bot runs once
        // here instead of waiting an hour.
        if(isDebugMode){
            LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get("tormevia");
            // Funds the liquidity bot from the configured user account with small amounts on both
            // sides of the pair.
            Send.request("tormevia", NodeInit.USER_ADDRESS, liquidityBot.bot_address, 0.001, Send.tokenPass("tormevia", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
            Send.request("usdt", NodeInit.USER_ADDRESS, liquidityBot.bot_address, 0.5, Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);



            Send.request("tormevia", NodeInit.USER_ADDRESS, NodeInit.TG_USER_ADDRESS, 0.0001, Send.tokenPass("tormevia", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);


            SelfCostBot selfCostBot = new SelfCostBot("tormevia");
            Send.request("usdt", NodeInit.USER_ADDRESS, selfCostBot.bot_address, 1, Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
            selfCostBot.onTimer();
        }
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-exchange/place": return new Place();
            case "mfm-exchange/cancel": return new Cancel();
            case "mfm-exchange/orderbook": return new OrderBook();
            case "mfm-exchange/user_orders": return new Orders();
            case "mfm-exchange/cancel_all": return new CancelAll();
            case "mfm-exchange/liquidity_add": return new LiquidityAdd();
        }
        return super.getEndpoint(uri);
    }

    @Override
    public void onMessage(Subscription sub) {
        super.onMessage(sub);
        String[] topic = sub.subscribe.split(":");

        // The topic is expected as "orderbook:<domain>"
        if(topic[0].equals("orderbook") && topic.length > 1){
            // For the topic "orderbook:bitcoin", topic[1] is "bitcoin", and a bot is created if
            // that domain had none yet. A topic with no colon splits into one element and is
            // ignored.
            LiquidityBot.liquidityBots.computeIfAbsent(topic[1], domain-> new LiquidityBot(domain)).refresh();
        }
    }
}
