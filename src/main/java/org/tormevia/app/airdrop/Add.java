package org.tormevia.app.airdrop;

import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.token.utils.Utils;

/**
 * A token holder funds the airdrop of a domain: the tokens go to the airdrop's own account. The
 * first funding creates the airdrop and needs a reward; later ones top it up and may change the
 * reward, telegram channel and language.
 */
public class Add extends AirdropUtils {

    @Override
    public void run() {
        String domain = getRequired("domain");
        String address = getAddress("address");
        Double amount = getDoubleRequired("amount");
        String pass = getRequired("pass");
        Double reward = getDouble("reward");
        String telegram = getString("telegram");
        String language = getString("language");

        if (getToken(domain) == null) Utils.error("token not found");
        if (amount <= 0) Utils.error("amount less or equals than 0");

        Airdrop airdrop = airdropByDomain.get(domain);
        if (airdrop == null) {
            if (reward == null) Utils.error("reward is empty");

            String password = airdropPassword(domain);
            airdrop = new Airdrop();
            airdrop.domain = domain;
            airdrop.address = hashAddress(password);
            regAccount(scriptPath, domain, airdrop.address, password, null);
        }

        if (reward != null) {
            if (reward <= 0) Utils.error("reward less or equals than 0");
            if (reward != Utils.round(reward)) Utils.error("max reward decimals is 4");
            airdrop.reward = reward;
        }
        if (telegram != null) {
            airdrop.telegram = telegram.startsWith("@") ? telegram.substring(1) : telegram;
            if (airdrop.telegram.length() > 32) Utils.error("telegram is too long");
        }
        if (language != null) {
            if (language.length() > 32) Utils.error("language is too long");
            airdrop.language = language;
        }

        tokenSend(scriptPath, domain, address, airdrop.address, amount, pass, null);

        airdrop.total = Utils.round(airdrop.total + amount);
        if (airdrop.reward > airdrop.total) Utils.error("reward is more than total");

        setAirdrop(airdrop);
    }
}
