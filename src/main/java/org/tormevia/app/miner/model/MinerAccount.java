/*
 * Holds one miner binding (a user address, a miner address, a comma-separated domain list and a
 * tariff) as a storage cell. build writes these fields and parse reads them back in the same fixed
 * order.
 */
package org.tormevia.app.miner.model;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Utils;

public class MinerAccount implements BigArrayCell {

    public String userAddress;
    public String minerAddress;
    public String domains;
    public Double tariff;

    public MinerAccount(){
    }

    public MinerAccount(String userAddress, String minerAddress, String domains, Double tariff){
        this.userAddress = userAddress;
        this.minerAddress = minerAddress;
        this.domains = domains;
        this.tariff = tariff;
    }

    /**
     * Field order and string widths must match parse exactly; swapping a line or a width here
     * shifts every later read.
     */
    @Override
    public void build(Bytes data) {
        data.addString64(userAddress);
        data.addString64(minerAddress);
        data.addString128(domains);
        data.addDouble(tariff);
    }

    @Override
    public void parse(Bytes data) {
        userAddress = data.readString64();
        minerAddress = data.readString64();
        domains = data.readString128();
        tariff = data.readDouble();
    }


    /**
     * Reports an addition when the list was empty before or the toggled string came out longer; a
     * shorter or equal result counts as a removal.
     */
    public boolean toggleDomain(String domain) {
        String newDomains = Utils.toggle(domains, domain);
        boolean isAdded = Utils.isEmpty(domains) || newDomains.length() > domains.length();
        domains = newDomains;
        return isAdded;
    }

    /**
     * An empty or null list gives an empty array rather than the single empty element that split
     * returns for an empty string.
     */
    public String[] getDomainList(){
        if (Utils.isEmpty(domains)) {
            return new String[0];
        }

        return domains.split(",");
    }
}
