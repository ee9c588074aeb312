/*
 * Holds one exchange order (side, price, amount, total, status, time and filled amounts) and
 * writes it to or reads it from a Bytes buffer after the BigChainCell base fields. Orders are
 * built fresh, rebuilt from caller data, or copied, and the layouts in build and parse must stay
 * in step.
 */
package org.tormevia.app.exchange.model;

import org.tormevia.gdb.model.chain.BigChainCell;
import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Utils;

public class Order extends BigChainCell {

    /**
     * Status values kept in the long status field; a zeroed Order already reads as STATUS_ACTIVE.
     */
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_FILLED = 1;
    public static final int STATUS_CANCELED = -1;

    public long order_id;
    public String order_type;

    public String address;
    public String domain;
    /**
     * Side flag stored as a long so it serializes with addLong; the int constructor widens it.
     */
    public long is_sell;
    public double price;
    public double amount;
    public double total;
    public long status;
    public long timestamp;
    public double amount_filled;
    public double total_filled;

    public Order() {

    }

    /**
     * Builds a new live order: status active, timestamp from the current second, and a random
     * order_id.
     */
    public Order(String address, String domain, int is_sell, double price, double amount, double total) {
        this.address = address;
        this.domain = domain;
        this.is_sell = is_sell;
        this.price = price;
        this.amount = amount;
        this.total = total;
        this.status = STATUS_ACTIVE;
        this.timestamp = Utils.currentTimeSec();
        this.order_id = Utils.random();
    }

    /**
     * Rebuilds an order with the caller's timestamp; order_id and status stay 0, so status reads
     * as STATUS_ACTIVE.
     */
    public Order(String order_type, String address, String domain, long is_sell, double price, double amount,
            double total, long timestamp) {
        this.order_type = order_type;
        this.address = address;
        this.domain = domain;
        this.is_sell = is_sell;
        this.price = price;
        this.amount = amount;
        this.total = total;
        this.timestamp = timestamp;
    }

    /**
     * Copies every field, fill totals included, so changing the copy leaves the source as it was.
     */
    public Order(Order order) {
        this.order_id = order.order_id;
        this.order_type = order.order_type;

        this.address = order.address;
        this.domain = order.domain;
        this.is_sell = order.is_sell;
        this.price = order.price;
        this.amount = order.amount;
        this.total = order.total;
        this.status = order.status;
        this.timestamp = order.timestamp;
        this.amount_filled = order.amount_filled;
        this.total_filled = order.total_filled;
    }

    @Override
    public void build(Bytes data) {
        // Base cell fields go first and parse reads them first too; each field below must match
        // parse in order and width, String32 for order_type and String64 for the addresses.
        super.build(data);

        data.addLong(order_id);
        data.addString32(order_type);
        data.addString64(address);
        data.addString64(domain);
        data.addLong(is_sell);
        data.addDouble(price);
        data.addDouble(amount);
        data.addDouble(total);
        data.addLong(status);
        data.addLong(timestamp);
        data.addDouble(amount_filled);
        data.addDouble(total_filled);
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);

        order_id = data.readLong();
        order_type = data.readString32();
        address = data.readString64();
        domain = data.readString64();
        is_sell = data.readLong();
        price = data.readDouble();
        amount = data.readDouble();
        total = data.readDouble();
        status = data.readLong();
        timestamp = data.readLong();
        amount_filled = data.readDouble();
        total_filled = data.readDouble();
    }

}
