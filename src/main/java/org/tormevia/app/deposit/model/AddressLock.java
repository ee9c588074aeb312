/*
 * Binds a deposit address to a user address until a deadline, and is stored as a fixed-layout
 * cell. build writes the two strings and then the long, and parse reads them back in that same
 * order, so the two methods must always change together.
 */
package org.tormevia.app.deposit.model;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class AddressLock implements BigArrayCell {

    public String deposit_address;
    public String user_address;
    public long deadline;

    public AddressLock() {
    }

    public AddressLock(String depositAddress, String userAddress, long deadline) {
        this.deposit_address = depositAddress;
        this.user_address = userAddress;
        this.deadline = deadline;
    }

    @Override
    public void build(Bytes data) {
        data.addString64(deposit_address);
        data.addString64(user_address);
        data.addLong(deadline);
    }

    @Override
    public void parse(Bytes data) {
        deposit_address = data.readString64();
        user_address = data.readString64();
        deadline = data.readLong();
    }
}
