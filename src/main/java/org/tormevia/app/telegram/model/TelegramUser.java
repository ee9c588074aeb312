package org.tormevia.app.telegram.model;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

/**
 * Stored Telegram user: its identity, linked address, referral data and running counts and totals
 * of deposits and purchases. build and parse keep one fixed layout through Bytes, so fields must
 * be written and read in the same order and widths, and a new field goes into both.
 */
public class TelegramUser implements BigArrayCell {

    /**
     * A null boxed Long is written as 0 and reads back as 0, not null.
     */
    public Long id;
    public Long chat_id;
    public String username;
    public String first_name;
    public String last_name;
    public String language_code;
    public String address;
    // null until the first /start; a stored user reads back 0 when it was never set
    public Long registration_date;
    public String referral_domain;
    public String referral_username;
    public long referral_count;
    public long timezoneOffsetMinutes;
    public long last_activity_date_sec;
    public double total_deposited;
    public long deposit_count;
    public double total_buy_energy;
    public long buy_energy_count;
    public double total_buy_exchange;
    public long buy_exchange_count;

    /**
     * Fixed size: 9 longs and 3 doubles take 96 bytes, and strings of 320 chars in all take 640,
     * giving 736 bytes per user.
     */
    @Override
    public void build(Bytes out) {
        out.addLong(id);
        out.addLong(chat_id);
        // Bytes throws on a string longer than its width, e.g. a 33-char username, so values must
        // be cut before build; an empty string reads back as null.
        out.addString32(username);
        out.addString64(first_name);
        out.addString64(last_name);
        out.addString32(language_code);
        // The address gets only 32 chars here.
        out.addString32(address);
        out.addLong(registration_date);
        out.addString64(referral_domain);
        out.addString32(referral_username);
        out.addLong(referral_count);
        out.addLong(timezoneOffsetMinutes);
        out.addLong(last_activity_date_sec);
        out.addDouble(total_deposited);
        out.addLong(deposit_count);
        out.addDouble(total_buy_energy);
        out.addLong(buy_energy_count);
        out.addDouble(total_buy_exchange);
        out.addLong(buy_exchange_count);
    }

    @Override
    public void parse(Bytes in) {
        // Read order must mirror build exactly, or every later field is read from the wrong
        // offset.
        id = in.readLong();
        chat_id = in.readLong();
        username = in.readString32();
        first_name = in.readString64();
        last_name = in.readString64();
        language_code = in.readString32();
        address = in.readString32();
        registration_date = in.readLong();
        referral_domain = in.readString64();
        referral_username = in.readString32();
        referral_count = in.readLong();
        timezoneOffsetMinutes = in.readLong();
        last_activity_date_sec = in.readLong();
        total_deposited = in.readDouble();
        deposit_count = in.readLong();
        total_buy_energy = in.readDouble();
        buy_energy_count = in.readLong();
        total_buy_exchange = in.readDouble();
        buy_exchange_count = in.readLong();
    }
}
