/*
 * Read-only endpoint summarising the current epoch. It returns the latest epoch transaction from
 * EpochFinish, the chart totals for epoch count and rewards, the tormevia account at the epoch
 * address, and the gas pool account. When an address is given, it also lists that address's
 * tormevia transactions with the epoch address.
 */
package org.tormevia.token.contract;

import java.util.List;

import org.tormevia.charts.Chart;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Transaction;
import org.tormevia.token.utils.Utils;

public class Epoch extends Get {
    @Override
    public Response get() {
        String address = getAddressNotRequired("address");

        Response response = new Response();
        Transaction lastEpoch = EpochFinish.getEpochTran();
        response.reward = lastEpoch;
        response.epoch_number = Chart.getChartLastValue("tokens", "epoch_number");
        response.all_rewards = Chart.getChartLastValue("tokens", "all_rewards");
        // Participants are the tormevia account at the address the last epoch reward was sent to;
        // this is null before any epoch.
        response.participants = lastEpoch == null ? null : Send.getAccount("tormevia", lastEpoch.to);
        response.gas = Send.getAccount(Contract.GAS_DOMAIN, EpochFinish.GAS_ADDRESS);
        if (Utils.isNotEmpty(address) && lastEpoch != null) {
            // Passes 0 and 10 as the range arguments of the lookup.
            response.trans = Send.getTrans("tormevia", address, lastEpoch.to, 0L, 10L);
        }
        return response;
    }

    public class Response extends Get.Response {
        public double epoch_number;
        public Transaction reward;
        public List<Transaction> trans;
        public Account participants;
        public double all_rewards;
        public Account gas;
    }
}
