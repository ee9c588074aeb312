/*
 * Holds the persisted maps shared by the deposit scanners and lock handlers: locks keyed by
 * deposit address, and transaction ids mapped to the credited user address, both stored under the
 * deposit app.
 */
package org.tormevia.app.deposit;

import org.tormevia.app.deposit.model.AddressLock;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.model.String64;

public abstract class DepositUtils extends TelegramUtils {
    public static final String APP = "deposit";

    public static final BigMap<AddressLock> locksByDepositAddress = new BigMap<>(APP, "locksByDepositAddress", AddressLock.class);
    public static final BigMap<String64> tranIdToUserAddress = new BigMap<>(APP, "tranIdToDepositAddress", String64.class);


    public static final long DEADLINE_MINUTES = 30;
}
