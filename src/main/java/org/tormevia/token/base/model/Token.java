/*
 * Holds one token's record: its domain, address, delegate string, supply, and market and mining
 * statistics. A record is stored as a BigArrayCell entry: build writes the fields and parse
 * restores them in the same fixed order. Records rank in Top lists keyed by domain. The delegate
 * string decides which kind of token it is, and the getters format figures for display and derive
 * capitalization and a mining cost price.
 */
package org.tormevia.token.base.model;

import org.tormevia.app.miner.Miner;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Request;

public class Token implements BigArrayCell, Top.TopId {

    /**
     * Top entries are identified by domain, so two tokens with the same domain share one id.
     */
    @Override
    public String getId() {
        return domain;
    }

    public String domain;
    public String address;
    /**
     * Delegate is a path-like string whose prefix and query parameters classify the token in the
     * getIs methods below.
     */
    public String delegate;

    public Double supply;
    public Double price = 0d;
    public Double price24 = 0d;
    public Double volume24 = 0d;
    public Long difficulty = 0L;
    public Double difficulty24 = 0d;
    public Double locked_supply;
    public Double mint_reward;
    public Long created = 0L;

    public Token() {
    }

    public Token(String domain, Double supply, String delegate, String address) {
        this.domain = domain;
        this.supply = supply;
        this.delegate = delegate;
        this.address = address;
    }

    /**
     * Field-by-field copy of all twelve fields into a fresh instance; a new field must be added
     * here as well as in build and parse.
     */
    public Token clone() {
        Token token = new Token();
        token.domain = domain;
        token.address = address;
        token.delegate = delegate;
        token.supply = supply;
        token.price = price;
        token.price24 = price24;
        token.volume24 = volume24;
        token.difficulty = difficulty;
        token.difficulty24 = difficulty24;
        token.locked_supply = locked_supply;
        token.mint_reward = mint_reward;
        token.created = created;
        return token;
    }

    @Override
    public void build(Bytes out) {
        out.addString64(domain);
        out.addString32(address);
        out.addString64(delegate);
        out.addDouble(supply);
        out.addDouble(price);
        out.addDouble(price24);
        out.addDouble(volume24);
        out.addLong(difficulty);
        out.addDouble(difficulty24);
        out.addDouble(locked_supply);
        out.addDouble(mint_reward);
        out.addLong(created);
    }

    @Override
    public void parse(Bytes in) {
        domain = in.readString64();
        address = in.readString32();
        delegate = in.readString64();
        supply = in.readDouble();
        price = in.readDouble();
        price24 = in.readDouble();
        volume24 = in.readDouble();
        difficulty = in.readLong();
        difficulty24 = in.readDouble();
        locked_supply = in.readDouble();
        mint_reward = in.readDouble();
        created = in.readLong();
    }

    public boolean isWrapped() {
        // Checks for an "a" query parameter anywhere in delegate, whereas getIsWrappedToken also
        // needs the mfm/send prefix and a literal "&a=".
        return Request.parseQuery(delegate).containsKey("a");
    }

    public boolean getIsWrappedToken() {
        return delegate != null && delegate.startsWith("mfm/send") && delegate.contains("&a=");
    }

    public boolean getIsMiningToken() {
        return delegate != null && delegate.startsWith("mfm-contract/mint");
    }

    public boolean getIsCraftToken() {
        return delegate != null && delegate.startsWith("mfm-contract/craft");
    }

    public boolean getIsSimpleToken() {
        // Only an empty delegate counts as simple; a null delegate returns false here.
        return delegate != null && delegate.isEmpty();
    }

    public String getFormattedDomain() {
        return Format.formatDomain(domain);
    }

    public String getFormattedPrice() {
        return Format.formatPrice(price);
    }

    public String getFormattedPrice24() {
        return Format.formatChange(price24);
    }

    public String getFormattedDifficulty() {
        return Format.formatDifficulty(difficulty);
    }

    public String getFormattedDifficulty24() {
        return Format.formatChange(difficulty24);
    }

    public String getCapitalization() {
        // Price times supply, e.g. 0.5 × 1,000,000 = 500,000; supply must be non-null because both
        // values are unboxed.
        return Format.formatPrice(price * supply);
    }

    public double getCostPrice() {
        // Difficulty is scaled per 100,000 hashes, e.g. difficulty 200,000 costs 2 ×
        // Miner.minerFor100kHashes plus one Miner.gasForOneMinting.
        return difficulty * Miner.minerFor100kHashes / 100_000D + Miner.gasForOneMinting;
    }
}
