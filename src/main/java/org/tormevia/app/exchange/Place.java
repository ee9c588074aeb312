/*
 * Accepts limit order requests and matches them against the in-memory book of active orders,
 * moving escrowed balances between users and a per-domain order book account. run validates the
 * request, then either queues a POST_LIMIT order in waitOrders or fills a LIMIT order at once
 * through orderFillSell or orderFillBuy. Those fill methods pull matching opposite orders from
 * getOrders, update both sides with setOrder and settle closed orders with balanceSend. Each fill
 * then goes to trackFill, which refreshes the token's price, 24h change and volume, the volume
 * ranking and the price chart. Balances live in the shared balances map under keys built by
 * userBalanceName.
 */
package org.tormevia.app.exchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.app.exchange.model.Order;
import org.tormevia.app.exchange.model.PriceLevel;
import org.tormevia.charts.Chart;
import org.tormevia.charts.model.Candle;
import org.tormevia.gdb.Top;
import org.tormevia.servers.WssServer;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Place extends ExchangeUtils {
    public static final String LIMIT = "limit";
    public static final String POST_LIMIT = "post_limit";

    @Override
    public void run() {
        // order_type defaults to LIMIT, so a request without it, such as one from place, is
        // matched immediately; a value other than LIMIT or POST_LIMIT passes validation but
        // neither branch acts on it.
        String orderType =  getString("order_type", LIMIT);
        String domain =     getRequired("domain");
        Long   is_sell =    getLongRequired("is_sell");
        double price =      getDoubleRequired("price");
        double amount =     getDoubleRequired("amount");
        double total =      getDoubleRequired("total");
        String address =    getAddress("address");

        // Each check rejects a value that Utils.round would change, which per the message means
        // more than four decimals, and a value that is zero or negative; total gets no such check
        // here.
        if (price != Utils.round(price)) { Utils.error("max price decimals is 4"); }
        if (price <= 0)   { Utils.error("price less than 0"); }

        if (amount != Utils.round(amount)) { Utils.error("max amount decimals is 4"); }
        if (amount <= 0)   { Utils.error("amount less than 0"); }

        if (orderType.equals(POST_LIMIT)) {
            // POST_LIMIT orders are only appended to the address's waiting list with the current
            // time; no balance moves and no matching happens in this call.
            waitOrders.computeIfAbsent(address, k -> new ArrayList<>())
                    .add(new Order(LIMIT, address, domain, is_sell, price, amount, total, time()));

        } else if (orderType.equals(LIMIT)) {

            // sell
            if (is_sell == 1) {
                orderFillSell(address, domain, price, amount);

            // buy
            } else {
                orderFillBuy(address, domain, price, total);
            }

            // The order book broadcast goes out only when scriptPath is set, and only for LIMIT
            // orders.
            if (Utils.isNotEmpty(scriptPath))
                WssServer.broadcast("orderbook:"+domain, Request.map("x", "1"));
        }
    }

    public static void place(String domain, boolean isSell, double price, double amount, double total, String address) {
        new Place().run("", Request.map(
                "domain",       domain,
                "is_sell",      isSell ? 1 : 0,
                "price",        price,
                "amount",       amount,
                "total",        total,
                "address",      address
        ));
    }

    public static void buy(String domain, double price, double total, String address) {
        // Posts a waiting buy: total carries the usdt to spend, and amount is the fixed 1.0E-4,
        // which passes run's positive, four-decimal amount check.
        new Place().run("", Request.map(
                "order_type",   POST_LIMIT,
                "domain",       domain,
                "is_sell",      "0",
                "price",        price+"",
                "amount",       "1.0E-4",
                "total",        total+"",
                "address",      address
        ));
    }

    public static void sell(String domain, double price, double amount, String address) {
        // Mirror of buy: amount carries the tokens, and total is fixed at 1.0E-4 because run
        // requires a total.
        new Place().run("", Request.map(
                "order_type",   POST_LIMIT,
                "domain",       domain,
                "is_sell",      "1",
                "price",        price+"",
                "amount",       amount+"",
                "total",        "1.0E-4",
                "address",      address
        ));
    }

    /**
     * Ranks tokens from tokensByDomain by volume24 and keeps 10 of them; trackFill adds each token
     * after updating its volume.
     */
    public static final Top<Token> topVolume24 = new Top<>("exchange", "topVolume243", tokensByDomain, Comparator.comparingDouble(t -> t.volume24), 10);

    // active orders cached
    public List<Order> getOrders(String domain, int is_sell, double price) {
        // Only status 0 orders of the requested side qualify. Sell orders (is_sell 1) are kept
        // when priced at or below the limit, cheapest first; buys when at or above it, highest
        // first, so callers meet the best price first. Equal prices keep activeOrders' iteration
        // order because List.sort is stable.
        List<Order> result = new ArrayList<>();

        for (Order order: activeOrders.values()) {
            if (order.domain.equals(domain) && order.is_sell == is_sell && order.status == 0) {

                if (is_sell == 1 ? order.price <= price : order.price >= price) {
                    result.add(order);
                }
            }
        }
        result.sort((o1, o2) -> (is_sell == 1) ?
                Double.compare(o1.price, o2.price) :
                Double.compare(o2.price, o1.price));
        return result;
    }

    protected static double getExchangeBalance(String domain, String address) {
        // A user with no entry has balance 0 rather than null.
        Double balance = balances.get(userBalanceName(address, domain));
        if (balance == null) balance = 0D;
        return balance;
    }

    public static void balanceSend(String domain, String from_user, String to_user, Double amount) {
        if (amount < 0) {
            Utils.error("amount less than 0"); }

        // The four-decimal rule is checked as a nonzero difference from the rounded value.
        if (amount - Utils.round(amount) != 0) {
            Utils.error("max amount decimals is 4"); }

        if (getExchangeBalance(domain, from_user) < amount) {
            Utils.error("from user balance is not enough"); }

        // The sender is debited and the receiver credited through incBalance, which rounds each
        // result.
        incBalance(domain, from_user, -amount);
        incBalance(domain, to_user, amount);
    }

    public void orderFillSell(String address, String domain, double price, double amount) {
        // The order book's escrow for a market is the account whose address is the domain name
        // itself, so its usdt sits under "usdt:" plus the domain and its tokens under the domain
        // twice.
        String orderbookAddress = domain;

        // transfer domain to exchange
        balanceSend(domain, address, orderbookAddress, amount);

        // The seller's tokens are escrowed first; the new order's total is price times amount,
        // e.g. 2.0 x 10 = 20.
        double total = Utils.round(price * amount);
        Order newOrder = new Order(address, domain, 1, price, amount, total);

        double tradeVolume = 0;
        double lastTradePrice = 0;

        // Walks buy orders priced at or above the sell price, best first, trading each at the buy
        // order's own price. Example: selling 10 at 2.0 against a buy of total 15 at 2.5 leaves 15
        // / 2.5 = 6 for that buyer, so 6 fill for 15 usdt and the buy order closes.
        for (Order order : getOrders(domain, 0, price)) {

            // order not yet filled
            double amountNotFilled = Utils.round(newOrder.amount - newOrder.amount_filled);
            if (amountNotFilled == 0D) {
                break;

            } else {

                // its opposite order
                // for buy: return usdt
                // for sell: return domain

                double orderTotalNotFilled  = Utils.round(order.total - order.total_filled);
                // A buy order tracks what is left by usdt, so its remaining amount is derived from
                // the unspent total at its price.
                double orderAmountNotFilled = Utils.round(orderTotalNotFilled / order.price);

                // amountToFill = not filled buy and not filled sell;
                double amountToFill = Math.min(orderAmountNotFilled, amountNotFilled);
                double totalToFill = amountToFill * order.price;

                order.amount_filled = Utils.round(order.amount_filled + amountToFill);
                order.total_filled  = Utils.round(order.total_filled  + totalToFill);

                // The opposite order closes only when its whole remainder fits in this fill.
                order.status =
                        (orderAmountNotFilled == amountToFill ? 1 : 0);
                setOrder(order);

                // return domain to user, its closed
                if (orderAmountNotFilled == amountToFill) {
                    // A closed buyer receives its whole amount_filled in tokens at once, read back
                    // through getOrderCached after setOrder.
                    double amountFilled = getOrderCached(order.order_id).amount_filled;
                    // send domain from  orderbook to order
                    balanceSend(domain, orderbookAddress, order.address, amountFilled);
                }

                newOrder.amount_filled = Utils.round(newOrder.amount_filled + amountToFill);
                newOrder.total_filled  = Utils.round(newOrder.total_filled  + totalToFill);

                lastTradePrice = order.price;
                tradeVolume += totalToFill;
            }
        }

        // order closed, return usdt back
        if (newOrder.amount == newOrder.amount_filled) {
            // Only a fully matched sell is settled: the seller then receives all usdt gathered in
            // total_filled, while a partial fill stays status 0 with its proceeds still in escrow.
            balanceSend("usdt", orderbookAddress, address, newOrder.total_filled);
            newOrder.status = 1;
        }
        // The new order is saved whether or not it closed, so a remainder rests in the book as an
        // active order.
        setOrder(newOrder);

        // chart: set last price and volume
        trackFill(domain, lastTradePrice, tradeVolume);
    }

    public void orderFillBuy(String address, String domain, double price, double total) {
        String orderbookAddress = domain;
        // The buyer escrows the full usdt total up front, and the order's nominal amount is total
        // / price, e.g. 10 / 2 = 5.
        balanceSend("usdt", address, orderbookAddress, total);

        double amount  = Utils.round(total / price);
        Order newOrder = new Order(address, domain, 0, price, amount, total);

        double tradeVolume = 0;
        double lastTradePrice = 0;

        // Walks sell orders priced at or below the buy price, cheapest first. Example: total 10
        // against a sell with 4 left at 1.5 gives min(6, 10) = 6 usdt for 4 tokens; the seller
        // closes and receives 6 usdt, and 4 usdt of the buy remain.
        for (Order order : getOrders(domain, 1, price)) {

            // order not yet filled
            double totalNotFilled = Utils.round(newOrder.total - newOrder.total_filled);
            if (totalNotFilled == 0D) {
                break;

            } else {

                // its opposite sell order
                double orderAmountNotFilled = Utils.round(order.amount - order.amount_filled);
                // Sell orders track what is left by amount, so the remaining usdt is derived from
                // it at the sell price.
                double orderTotalNotFilled  = Utils.round(orderAmountNotFilled * order.price);

                // totalToFill = not filled BUY and not filled SELL;
                double totalToFill  = Math.min(orderTotalNotFilled, totalNotFilled);
                double amountToFill = totalToFill / order.price;

                order.amount_filled = Utils.round(order.amount_filled + amountToFill);
                order.total_filled  = Utils.round(order.total_filled  + totalToFill);

                order.status =
                        (orderTotalNotFilled == totalToFill ? 1 : 0);
                setOrder(order);

                if (orderTotalNotFilled == totalToFill) {
                    // return USDT to user, its closed
                    double totalFilled = getOrderCached(order.order_id).total_filled;
                    // send usdt from  orderbook to order
                    balanceSend("usdt", orderbookAddress, order.address, totalFilled);
                }
                newOrder.amount_filled = Utils.round(newOrder.amount_filled + amountToFill);
                newOrder.total_filled  = Utils.round(newOrder.total_filled  + totalToFill);
                lastTradePrice = order.price;
                tradeVolume += totalToFill;
            }
        }

        // order closed, return domain back
        if (newOrder.total == newOrder.total_filled) {
            // A buy counts as closed by total, not amount, and then receives every token it
            // collected; a partial buy waits in the book with those tokens in escrow.
            balanceSend(domain, orderbookAddress, address, newOrder.amount_filled);
            newOrder.status = 1;
        }
        setOrder(newOrder);

        // chart: set last price and volume
        trackFill(domain, lastTradePrice, tradeVolume);
    }

    public void trackFill(String domain, double price, double volume) {

        // lastTradePrice stays 0 when nothing matched, so an order with no fill changes no chart
        // or token.
        if (price != 0) {
            trackTotal("exchange", domain +"_volume", volume);

            // update token from chart; the charts take this fill only on commit, so its price and
            // volume are added here: the 24h change runs from the first of the day's hourly candles
            Token token = getToken(domain);
            token.price =    price;
            List<Candle> candles = Chart.getCandles("exchange", domain + "_price", "H", 25);
            // The base is the current price when there are no hourly candles (change 0), the open
            // of a single candle, else the close of the oldest of up to 25. Example: base 2.0 and
            // price 2.2 give 10%.
            double first = candles.isEmpty() ? price : candles.size() == 1 ? candles.get(0).open : candles.get(0).close;
            token.price24 =  first == 0 ? 0 : (price - first) / first * 100D;
            token.volume24 = Chart.getChartChange24hTotal("exchange", domain +"_volume") + volume;

            setToken(token);
            // The token is saved and put in tokensByDomain before topVolume24.add, so the ranking
            // sees the new volume24.
            tokensByDomain.put(domain, token);
            topVolume24.add(token);

            double lastPrice = Chart.getChartLastValue("exchange", domain + "_price");
            // The price point and both broadcasts happen only when the price differs from the
            // chart's last value.
            if (price != lastPrice) {
                track("exchange", domain + "_price", price);

                WssServer.broadcast("price:"+domain, Request.map(
                        "price", price+""));
                WssServer.broadcast("price", Request.map(
                        "domain", domain,
                        "price", price+"",
                        "price24", token.price24 +""));
            }
        }
    }

    public static double getMarketPrice(String domain) {
        // The market price is the last point of the price chart, which trackFill sets from the
        // last traded price.
        return Chart.getChartLastValue("exchange", domain +"_price");
    }

    public static double getVolume(String domain) {
        // This is the chart's last volume value, not a 24h sum.
        return Chart.getChartLastValue("exchange", domain +"_volume");
    }

    public static List<Order> ordersActive(String domain, String address) {
        // Lists each order of the address in the domain from activeOrders, whatever its status,
        // passed through new Order(order) and sorted newest first by timestamp.
        List<Order> result = new ArrayList<>();
        for (Order order: activeOrders.values())
            if (order.domain.equals(domain) &&
                    order.address.equals(address))
                result.add(new Order(order));
        result.sort((o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
        return result;
    }

    public static List<PriceLevel> getPriceLevels(String domain, boolean isSell, int count) {
        // Sums the unfilled amount of open orders per exact price. Asks come lowest first and bids
        // highest first, and at most count levels are returned; a cut list is a subList view of
        // result.
        Map<Double, PriceLevel> levels = new HashMap<>();

        for (Order order : activeOrders.values())
            if (order.domain.equals(domain) && order.is_sell == (isSell ? 1 : 0) && order.status == 0)
                if (levels.containsKey(order.price)) {
                    PriceLevel level = levels.get(order.price);
                    level.amount += order.amount - order.amount_filled;
                } else
                    levels.put(order.price, new PriceLevel(order.price, order.amount - order.amount_filled));

        List<PriceLevel> result = new ArrayList<>(levels.values());

        result.sort((o1, o2) -> (isSell ? Double.compare(o1.price, o2.price) : Double.compare(o2.price, o1.price)));

        return (result.size() > count) ? result.subList(0, count) : result;
    }

    public static String userBalanceName(String address, String domain) {
        // The key is the domain, a colon, then the address, though the arguments take the address
        // first.
        return domain+":"+address;
    }

    public static void incBalance(String domain, String address, Double amount) {
        String userBalanceName = userBalanceName(address, domain);

        Double balance = balances.get(userBalanceName);
        // A missing balance starts at 0, and each new value is rounded before it is stored.
        if (balance == null) balance = 0D;
        if (amount < 0 && balance < amount)
            Utils.error("not enough balance");
        balance = Utils.round(balance + amount);
        balances.put(userBalanceName, balance);
    }


}
