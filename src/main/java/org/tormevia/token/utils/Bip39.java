package org.tormevia.token.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bitcoinj.crypto.MnemonicCode;

/**
 * BIP-39 words from bitcoinj's English word list.
 */
public class Bip39 {

    public static final String ENG = "english";

    /**
     * The same twelve words for the same chat id; the bot token salts them, so a chat id alone does
     * not give them.
     */
    public static String getRandomSeed(long chatId, String language) {
        try {
            String salt = Settings.get("telegram", "token", "");
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((language + ":" + salt + ":" + chatId).getBytes(StandardCharsets.UTF_8));
            return String.join(" ", MnemonicCode.INSTANCE.toMnemonic(Arrays.copyOf(digest, 16)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
