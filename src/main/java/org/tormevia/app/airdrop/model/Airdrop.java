/*
 * Airdrop record of one domain, stored in a BigMap keyed by domain and ranked by Top under the
 * same id. build and parse must write and read the fields in the same order and widths, so a
 * change to one needs the same change to the other.
 */
package org.tormevia.app.airdrop.model;

import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Airdrop implements BigArrayCell, Top.TopId {
    public String domain;
    // the airdrop's own account in domain, which holds the funded tokens
    public String address;
    // telegram channel without "@"
    public String telegram;
    public String language;
    public double reward;
    // all tokens ever funded
    public double total;

    @Override
    public void build(Bytes data) {
        data.addString64(domain);
        data.addString64(address);
        // 32 chars, matching the length checks in Add; Bytes throws on longer values.
        data.addString32(telegram);
        data.addString32(language);
        data.addDouble(reward);
        data.addDouble(total);
    }

    @Override
    public void parse(Bytes data) {
        domain = data.readString64();
        address = data.readString64();
        telegram = data.readString32();
        language = data.readString32();
        reward = data.readDouble();
        total = data.readDouble();
    }

    @Override
    public String getId() {
        // Top matches entries by this id, so each domain has one ranking entry.
        return domain;
    }
}
