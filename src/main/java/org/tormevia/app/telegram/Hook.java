/*
 * Answers Telegram webhook updates. get re-reads the raw body as a TelegramRequest, sends callback
 * queries to handleCallbackQuery and text messages to handleMessage, and returns a reply object
 * whose method field names the Bot API call and whose other fields are its arguments. A /start
 * message registers or refreshes the sender, credits an optional referral, derives a wallet
 * address from a chat-based seed and writes the user into the TelegramUtils maps. The check_sub
 * button checks channel membership and edits the message in place.
 */
package org.tormevia.app.telegram;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.app.telegram.model.SubscriptionCheckResponse;
import org.tormevia.app.telegram.model.TelegramRequest;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.gdb.model.String64;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Bip39;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Hook extends Get {


    @Override
    public Response get() {

        // Serializing the body and parsing it again turns the generic body into the typed request
        // without a custom mapper.
        TelegramRequest request = Utils.gson.fromJson(Utils.gson.toJson(this.body), TelegramRequest.class);

        // Callbacks are checked before messages; any failure while answering one, including the
        // network call, is printed and answered with null.
        if (request.callback_query != null) {
            try {
                return handleCallbackQuery(request.callback_query);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        } else if (request.message != null && request.message.text != null) {
            return handleMessage(request);

        } else {
            // Updates with neither a callback nor message text get null.
            return null;
        }
    }


    class ResponseHook extends Response {
        String method;
        Long chat_id;
        String text;
        ReplyMarkup reply_markup;
    }

    private Response handleMessage(TelegramRequest request) {
        TelegramRequest.Message message = request.message;
        // Splits on single spaces, so "/start btc_with_alice" gives the command and one payload
        // part; any first word other than /start returns a ResponseHook with every field null.
        String[] message_parts = request.message.text.split(" ");
        ResponseHook response = new ResponseHook();

        if (message_parts[0].equals("/start")) {
            response.method = "sendMessage";
            response.chat_id = message.chat.id;
            response.text = Telegram.translateMessage("welcome_to_access_the_bot_subscribe_to_our_channel", request.message.from.language_code);
            response.reply_markup = startButtons(request.message.from.language_code);

            Long userId = message.from.id;

            // An existing record is reused, so its registration date, referral and referral count
            // survive a repeated /start, while the profile fields below are overwritten from the
            // current message.
            TelegramUser user = TelegramUtils.getUserByUserId(userId);

            if (user == null) {
                user = new TelegramUser();
            }

            if (user.registration_date == null) {
                user.registration_date = Utils.currentTimeSec();
            }

            user.id = userId;
            user.username = message.from.username;
            user.chat_id = message.chat.id;
            user.language_code = message.from.language_code;
            user.first_name = message.from.first_name;
            user.last_name = message.from.last_name;


            if (message_parts.length > 1) {
                // The payload format is domain_with_username: "btc_with_alice" gives ["btc",
                // "alice"], and a payload with no separator leaves only the domain.
                String[] referral_parts = message_parts[1].split("_with_");

                // The domain is kept only when Send.getToken knows it; an unknown domain also
                // skips the referral credit.
                if (Send.getToken(referral_parts[0]) != null) {
                    user.referral_domain = referral_parts[0];

                    String referral_username = referral_parts.length > 1 ? referral_parts[1] : "";

                    if (Utils.isNotEmpty(referral_username) && !referral_username.equals(user.username)) {
                        TelegramUser referral = TelegramUtils.getUserByUsername(referral_username);

                        // A referral is credited once per user: referral_username stays set on the
                        // stored record, so later /start links no longer raise the referrer's
                        // count.
                        if (referral != null && Utils.isEmpty(user.referral_username)) {
                            user.referral_username = referral_username;
                            referral.referral_count ++;
                            TelegramUtils.usersByUserId.put("" + referral.id, referral);

                            Telegram.sendToUser(referral, "your_referral_logged_in", Utils.toMap(user), true);
                        }
                    }
                }
            }

            // Login.get calls the same getRandomSeed with the stored chat_id to hand the seed to
            // the user; the address here is derived by hashing that seed and then hashing the
            // result into an address.
            String seed = Bip39.getRandomSeed(message.chat.id, Bip39.ENG);
            String password = Utils.hash(seed);
            String address = Send.hashAddress(password);

            user.address = address;

            // Writes the record and both reverse indexes so getUserByAddress and getUserByUsername
            // resolve to this id; a user without a username gets no username entry.
            TelegramUtils.usersByUserId.put("" + userId, user);
            TelegramUtils.userIdByAddress.put(address, new String64("" + userId));
            if (Utils.isNotEmpty(user.username)) {
                TelegramUtils.userIdByUsername.put(user.username, new String64("" + userId));
            }
        }

        return response;
    }


    /**
     * Each addButton call opens a new row, so the keyboard is two rows of one button: a channel
     * link and a check_sub callback that handleCallbackQuery answers.
     */
    ReplyMarkup startButtons(String language_code) {
        ReplyMarkup markup = new ReplyMarkup();

        markup.addButton(new TgButton(Telegram.translateMessage("subscribe", language_code), "https://t.me/example_news_channel", "url"));
        markup.addButton(new TgButton(Telegram.translateMessage("check_subscription", language_code), "check_sub", "callback_data"));

        return markup;
    }


    class ResponseCallback extends Response {
        String method;
        Long chat_id;
        Long message_id;
        String text;
        ReplyMarkup reply_markup;
    }


    /**
     * Only check_sub is handled; other callback data returns a ResponseCallback with all fields
     * null. Exceptions from the membership request propagate to get.
     */
    private Response handleCallbackQuery(TelegramRequest.CallbackQuery callback_query) throws Exception {
        ResponseCallback response = new ResponseCallback();

        if (callback_query.data.equals("check_sub")) {
            response.method = "editMessageText";
            response.chat_id = callback_query.message.chat.id;
            response.message_id = callback_query.message.message_id;

            String responseStr = Request.post(Telegram.BOT_URL + "/getChatMember", Request.map(
                    "chat_id", "@" + TelegramUtils.NEWS_CHANNEL,
                    "user_id", callback_query.from.id
            ));

            SubscriptionCheckResponse subscription = Utils.gson.fromJson(responseStr, SubscriptionCheckResponse.class);

            if (subscription.isSubscribed()) {
                response.text = "✅ " + Telegram.translateMessage("thanks_for_subscribe_and_press_play_button_to_start", callback_query.from.language_code);
            } else {
                response.text = "❌ " + Telegram.translateMessage("you_are_not_subscribed_to_the_channel_yet_please_subscribe_and_enter", callback_query.from.language_code);
                // Attaching the start buttons again lets the user subscribe and retry from the
                // edited message.
                response.reply_markup = startButtons(callback_query.from.language_code);
            }

        }


        return response;
    }


    class ReplyMarkup {
        List<List<TgButton>> inline_keyboard = new ArrayList<>();

        void addButton(TgButton button) {
            List<TgButton> lineButton = new ArrayList<>();
            lineButton.add(button);
            inline_keyboard.add(lineButton);
        }
    }

    class TgButton {
        String text;
        String callback_data;
        String url;

        /**
         * type selects which field carries data; a type other than callback_data or url leaves
         * both null.
         */
        public TgButton(String text, String data, String type) {
            this.text = text;
            if (type.equals("callback_data")) {
                this.callback_data = data;
            } else if (type.equals("url")) {
                this.url = data;
            }
        }

    }

}
