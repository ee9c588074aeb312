/*
 * Runs a token node as an HTTP server that maps request paths to new endpoint handlers. The
 * constructor prepares the ledger first. A node without a master seeds the initial tokens once. A
 * node given a master replays the requests.json log through the same endpoints when isNeedRecalc
 * says so. start then brings up the server, runs a SimpleMiner thread for about one second on a
 * master-less node, and finally sets isStarted.
 */
package org.tormevia.token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.tormevia.charts.GetChart;
import org.tormevia.servers.HttpServer;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.storage.Copy;
import org.tormevia.token.base.AccountInfo;
import org.tormevia.token.base.Accounts;
import org.tormevia.token.base.AccountsTop;
import org.tormevia.token.base.Search;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.TokenInfo;
import org.tormevia.token.base.TokenProfile;
import org.tormevia.token.base.Tokens;
import org.tormevia.token.base.TransactionInfo;
import org.tormevia.token.base.Transactions;
import org.tormevia.token.contract.CraftDecraft;
import org.tormevia.token.contract.Epoch;
import org.tormevia.token.contract.EpochFinish;
import org.tormevia.token.contract.MiningInfo;
import org.tormevia.token.contract.Mint10;
import org.tormevia.token.contract.Mint100;
import org.tormevia.token.contract.Mint20;
import org.tormevia.token.utils.SimpleMiner;
import org.tormevia.token.utils.Utils;

public class Node extends HttpServer {
    /**
     * True when the JVM input arguments mention jdwp, which is how a debugger agent is attached.
     * In that case processRequestJson rethrows parse errors.
     */
    public static final boolean isDebugMode =
            ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");

    /**
     * Set by the constructor and read by start; null or empty means this node has no master.
     */
    public static String masterNode;
    public static boolean isStarted = false;

    public static void main(String[] args) throws Exception {
        String masterNode = null;
        if (args.length >= 1) {
            masterNode = args[0];
        }

        new Node(masterNode).start();

        // Blocks the main thread until standard input yields a token or ends.
        new Scanner(System.in).hasNext();
    }

    /**
     * A replay is due only when requests.json exists in the working directory and no requests.json
     * exists under db-tokens.
     */
    protected static boolean isNeedRecalc() {
        return new File("requests.json").exists() && !new File("db-tokens/requests.json").exists();
    }

    public Node(String masterNode) throws Exception {
        Node.masterNode = masterNode;

        if (masterNode == null) {
            // a restart finds the first tokens already registered
            if (Send.getToken("usdt") == null) new NodeInit();
        } else if (isNeedRecalc()) {
            parseRequestsAndCommit();
        }
    }

    /**
     * Reads a log of JSON objects separated by lines that are exactly "},{"; the last one ends with
     * "}," or "}". Each chunk is wrapped into a single object and committed on its own.
     */
    void parseRequestsAndCommit() {
        File file = new File("requests.json");
        if (!file.exists()) return;

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Lines after a separator start mid-record, so an opening brace is prepended. For
                // example, the lines "{", "\"a\":1", "},{", "\"b\":2", "}" give {"a":1} and then
                // {"b":2}.
                if (sb.length() == 0 && !line.startsWith("{")) {
                    sb.append("{");
                }

                // Any line starting with "}," ends the record; only a closing brace is kept and
                // the rest of that line is dropped.
                if (line.startsWith("},")) {
                    sb.append("}");
                    processRequestJson(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(line);
                }
            }
            // the last record, without a separator after it
            if (sb.length() > 0) processRequestJson(sb.toString());
        } catch (Exception e) {
            // A read error ends the replay; records already handed to processRequestJson are not
            // undone here.
            e.printStackTrace();
        }
    }

    private void processRequestJson(String json) {
        try {
            Map<String, Object> obj = Utils.parseMap(json);
            // Null or empty objects are skipped, not committed.
            if (obj == null || obj.isEmpty()) return;
            commitRequests(Collections.singletonList(obj));
        } catch (Exception e) {
            System.err.println("Ошибка парсинга JSON: " + json);
            e.printStackTrace();
            // The rethrown exception is caught by parseRequestsAndCommit. Under a debugger, the
            // first bad record therefore stops the whole replay; otherwise the record is logged
            // and skipped.
            if (isDebugMode) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each request runs on its own: a failure prints that request as JSON, and the loop moves on.
     */
    void commitRequests(List<Map<String, Object>> requests) {
        for (Map<String, Object> params : requests) {
            try {
                if (params.isEmpty()) continue;
                // Records with no path are routed to mfm/send.
                String path = (String) params.getOrDefault("path", "mfm/send");
                // An unknown path makes getEndpoint return null, and the resulting exception is
                // handled by the catch below.
                getEndpointByQuery(path).run(path, params);
            } catch (Exception e) {
                System.err.println(Utils.gson.toJson(params));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() throws Exception {
        super.start();

        // Only a node with no master mines; its miner thread is interrupted after the one-second
        // sleep.
        if (Utils.isEmpty(masterNode)) {
            Thread thread = new Thread(new SimpleMiner("localhost"));
            thread.start();
            Thread.sleep(1000);
            thread.interrupt();
        }

        isStarted = true;
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        // Every call builds a fresh handler, so no instance is reused between requests.
        // Unrecognized paths fall through to null.
        switch (uri) {
            case "mfm-chart/chart": return new GetChart();

            case "mfm-token/token": return new TokenInfo();
            case "mfm-token/tokens": return new Tokens();
            case "mfm-token/profile": return new TokenProfile();
            case "mfm/send": return new Send();

            case "mfm-token/account": return new AccountInfo();
            case "mfm-token/accounts": return new Accounts();
            case "mfm-token/accounts_top": return new AccountsTop();

            case "mfm-token/search": return new Search();

            case "mfm-token/tran": return new TransactionInfo();
            case "mfm-token/trans": return new Transactions();

            case "mfm-contract/mint10": return new Mint10();
            case "mfm-contract/mint20": return new Mint20();
            case "mfm-contract/mint100": return new Mint100();
            case "mfm-contract/mining_info": return new MiningInfo();
            case "mfm-contract/epoch_finish": return new EpochFinish();
            case "mfm-contract/epoch": return new Epoch();
            case "mfm-contract/craft": return new CraftDecraft();

            case "mfm-storage/copy": return new Copy();
        }

        return null;
    }

    /**
     * Reduces the URL to its path with Utils.extractUrlPath before the switch lookup.
     */
    Endpoint getEndpointByQuery(String url) {
        String path = Utils.extractUrlPath(url);
        return getEndpoint(path);
    }
}
