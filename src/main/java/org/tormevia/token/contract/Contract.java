/*
 * Base for contracts that store short path/value records as well as sending tokens. Records queued
 * with dataSet wait in dataNew until commit charges gas for each one and commits the send batch
 * through Send. Commit then appends each record to a shared per-path history and to a
 * per-transaction index, and broadcasts it over WebSocket. The static getters read the latest
 * value or the recent history of a path from that shared store.
 */
package org.tormevia.token.contract;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.gdb.BigChain;
import org.tormevia.gdb.BigChain64;
import org.tormevia.servers.WssServer;
import org.tormevia.token.base.Send;
import org.tormevia.token.contract.model.Data;
import org.tormevia.token.contract.model.PathValue;
import org.tormevia.token.utils.Utils;

public abstract class Contract extends Send {

    /**
     * Gas cost per stored record, paid in GAS_DOMAIN.
     */
    public static final double DATA_GAS_FOR_ROW = 0.0001;
    public static final String GAS_DOMAIN = "usdt";
    public static final String TORMEVIA = "tormevia";
    public static final BigChain64 dataAll = new BigChain64("tokens", "allData");
    public static final BigChain<PathValue> dataByTran = new BigChain<>("tokens", "dataByTran", PathValue.class);

    /**
     * Records pending until commit; the list is cleared once they are written.
     */
    public List<Data> dataNew = new ArrayList<>();

    /**
     * Path and value are each limited to 64 characters; longer input goes to Utils.error before
     * anything is queued.
     */
    public void dataSet(String path, String value) {
        if (path.length() > 64) Utils.error("Path too long");
        if (value.length() > 64) Utils.error("Value too long");
        Data data = new Data();
        data.path = path;
        data.value = value;
        dataNew.add(data);
    }

    /**
     * Returns null when the path was never written; a stored value that is not numeric makes
     * Double.parseDouble throw NumberFormatException.
     */
    public static Double dataGetDouble(String path) {
        String response = dataGet(path);
        if (response == null) return null;
        return Double.parseDouble(response);
    }

    public static String dataGet(String path) {
        return dataAll.getLastString(path);
    }

    public static Long dataGetLong(String path, Long defaultValue) {
        String data = dataGet(path);
        return data == null ? defaultValue : Long.parseLong(data);
    }

    public static Long dataGetLong(String path) {
        String data = dataGet(path);
        return data == null ? null : Long.parseLong(data);
    }


    public static List<String> dataHistory(String path, long size) {
        return dataAll.getStringsFromEnd(path, size);
    }

    public static List<Long> dataHistoryLong(String path, int size) {
        List<String> strings = dataHistory(path, size);
        List<Long> response = new ArrayList<>();
        for (String string : strings) {
            response.add(Long.parseLong(string));
        }
        return response;
    }

    public void commit() {
        // Example: three queued records cost 0.0001 × 3 = 0.0003 usdt, passed through Utils.round.
        double gas_commission = Utils.round(DATA_GAS_FOR_ROW * dataNew.size());
        if (gas_commission > 0) {
            String gas_address = getAddress("gas_address");
            String gas_pass = getRequired("gas_pass");
            // The balance check comes before any transfer, so insufficient gas aborts with nothing
            // sent.
            if (getBalanceOrZero("usdt", gas_address) < gas_commission)
                Utils.error("Not enough gas");
            // Registers the gas collection account before the commission is sent to it.
            regAccount(scriptPath, "usdt",  EpochFinish.GAS_ADDRESS, EpochFinish.GAS_PASSWORD, null);
            String next_hash = tokenSend(scriptPath, GAS_DOMAIN, gas_address, EpochFinish.GAS_ADDRESS, gas_commission, gas_pass, null);
            // Records are written only after the send batch commits, and each one is indexed under
            // the hash returned by the commission transfer.
            super.commit();
            for (Data data : dataNew) {
                dataAll.addLast(data.path, data.value);
                dataByTran.addLast(next_hash, new PathValue(data.path, data.value, next_hash));
                WssServer.broadcast("data", Utils.toMap(data));
            }
            dataNew.clear();
        } else {
            // With no queued records there is no commission, and only the base commit runs.
            super.commit();
        }
    }
}
