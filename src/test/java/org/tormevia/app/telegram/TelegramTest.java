/*
 * Drives the Telegram bot through its webhook endpoint with updates shaped like Bot API messages
 * and callback queries, and checks both the bot's replies and what it sent to the API at
 * bot_api_url. The subscription flow relies on the service behind that URL: /stub/member records
 * channel membership and /stub/sent lists the sent messages. USER_ID is shared between helpers and
 * tests, and the referral test uses the two ids after it.
 */
package org.tormevia.app.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

/**
 * Needs the stand-in stubs/Stub.java at the settings' address (TestServer starts it).
 */
class TelegramTest {

    /**
     * Offset by nanoTime modulo 100,000,000 so each run most likely works with ids that earlier
     * runs have not registered.
     */
    static final long USER_ID = 700_000_000L + System.nanoTime() % 100_000_000L;
    static String stub;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Read after TestServer.start so the settings are loaded. It is the base for the /stub
        // calls below.
        stub = Settings.get("telegram", "bot_api_url");
    }

    static Map<String, Object> start(long id, String text) throws Exception {
        // The same id serves as the sender and the chat, which is how a private chat with the bot
        // looks.
        return TestServer.post("mfm-telegram/hook", "message", Map.of("message_id", 1, "text", text,
                "from", Map.of("id", id, "username", "tg" + id, "language_code", "en"), "chat", Map.of("id", id)));
    }

    static String checkSub() throws Exception {
        // Presses the check_sub button and returns the text of the bot's reply, which starts with
        // ✅ or ❌.
        return (String) TestServer.post("mfm-telegram/hook", "callback_query", Map.of("data", "check_sub",
                "from", Map.of("id", USER_ID, "language_code", "en"),
                "message", Map.of("message_id", 2, "chat", Map.of("id", USER_ID)))).get("text");
    }

    @Test
    void startSubscriptionLoginAndAReceivedTokenMessage() throws Exception {
        // The webhook answers /start inline with a sendMessage method rather than through a
        // separate API call.
        assertEquals("sendMessage", start(USER_ID, "/start").get("method"));

        // Before any membership is recorded, the button answers ❌ and the endpoint throws "user
        // does not subscribed".
        assertTrue(checkSub().startsWith("❌"));
        assertEquals("user does not subscribed", assertThrows(ContractException.class,
                () -> TestServer.post("mfm-telegram/subscription_check", "user_id", USER_ID)).getMessage());
        // Records the user as a member of the news channel. From here on, both checks pass.
        Request.post(stub + "/stub/member", Request.map("chat_id", "@" + TelegramUtils.NEWS_CHANNEL, "user_id", USER_ID, "status", "member"));
        assertTrue(checkSub().startsWith("✅"));
        TestServer.post("mfm-telegram/subscription_check", "user_id", USER_ID);

        // A wrong hash is refused, while TestServer.login produces a login that passes the check.
        assertEquals("hash is not valid", assertThrows(ContractException.class,
                () -> TestServer.get("mfm-telegram/login", "user_id", USER_ID, "hash", "00")).getMessage());
        Map<String, Object> login = TestServer.login(USER_ID);
        // The seed is hashed the same way user addresses are made, so the derived address must
        // equal the one the login returns.
        String password = Utils.hash((String) login.get("seed"));
        String address = Send.hashAddress(password);
        assertEquals(address, ((Map<?, ?>) login.get("user")).get("address"));

        // Opens the user's usdt account first, then sends 1.5 from the node user to trigger the
        // received-token notice.
        TestServer.post("mfm/send", "domain", "usdt", "to", address, "amount", 0, "pass", Send.tokenStartPass("usdt", address, password));
        String pass = Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD);
        TestServer.post("mfm/send", "domain", "usdt", "from", NodeInit.USER_ADDRESS, "to", address, "amount", 1.5, "pass", pass);
        // Builds the expected notice from the same template. The amount, the sender and the txid
        // come from the second colon-separated field of the pass, each formatted as the bot
        // formats them.
        String text = Telegram.translateMessage("you_have_received", "en", Utils.objectList(TelegramUtils.getUserByUserId(USER_ID),
                Request.map("amount", Format.formatAmount(1.5, "usdt"), "from", Format.formatAddress(NodeInit.USER_ADDRESS),
                        "txid", Format.formatHashShort(pass.split(":")[1]))));
        assertTrue(text.startsWith("💰 You have received 1.5 USDT from "), text);
        // The notice must appear in the sent list exactly, with notifications enabled.
        List<?> sent = Utils.gson.fromJson(Request.get(stub + "/stub/sent"), List.class);
        assertTrue(sent.contains(Map.of("chat_id", "" + USER_ID, "text", text, "disable_notification", false)), "" + sent);
    }

    @Test
    void aReferralCountsOnceForTheReferrer() throws Exception {
        long referrer = USER_ID + 1, newcomer = USER_ID + 2;
        start(referrer, "/start");
        // The newcomer sends /start with the referrer's payload twice. The referrer still counts
        // once, and the newcomer gets no count.
        start(newcomer, "/start tormevia_with_tg" + referrer);
        start(newcomer, "/start tormevia_with_tg" + referrer);
        assertEquals(1, TelegramUtils.getUserByUserId(referrer).referral_count);
        assertEquals(0, TelegramUtils.getUserByUserId(newcomer).referral_count);
    }
}
