// Stand-in for the outside servers the node calls, for runs and tests on a machine without network.
// One HTTP port answers what the code asks, only from the state posted to it:
//   chain explorers: TronGrid /v1/accounts/<a>/transactions and /transactions/trc20 (TronTrx, TronUsdt),
//   Blockstream's API /api/block-height/<h> and /api/block/<hash>/raw (Bitcoin), JSON-RPC
//   eth_getBlockByNumber at /ethereum and /binancecoin (Ethereum, Bnb through web3j), toncenter
//   /api/v2/getTransactions (Ton); the price service /api/v3/simple/price (HedgeBot); the Telegram
//   Bot API /bot<token>/getChatMember and /sendMessage; the language model /v1/completions (gpt
//   commands), which hands back the file it was sent.
// State: POST /stub/pay {chain, address, amount[, tx, from]} with chain one of usdt, tron, bitcoin,
//   ethereum, binancecoin, the-open-network and amount in coins; POST /stub/price {id, usd};
//   POST /stub/member {chat_id, user_id, status}; GET /stub/sent lists what sendMessage received;
//   POST /stub/reset forgets it all (a test run against a stand-in left running).
// Each Bitcoin, Ethereum and BNB payment is one block; the first height asked is the first block's.
// Run: java -cp "target/classes:target/dependency/*" stubs/Stub.java [port]  (8091 by default)

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Block;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.params.MainNetParams;

public class Stub {
    static final Gson gson = new GsonBuilder().serializeNulls().create();
    static final NetworkParameters BTC = MainNetParams.get();
    static final Context context = new Context(BTC);
    static final Pattern TRONGRID = Pattern.compile("/v1/accounts/([^/]+)/transactions(/trc20)?");
    static final Pattern BLOCK_HEIGHT = Pattern.compile("/api/block-height/(\\d+)");
    static final Pattern BLOCK_RAW = Pattern.compile("/api/block/(\\w+)/raw");
    static final Pattern BOT = Pattern.compile("/bot[^/]*/(getChatMember|sendMessage)");

    // usdt, tron, the-open-network: payments, oldest first
    static final Map<String, List<JsonObject>> payments = new HashMap<>();
    // bitcoin: Block; ethereum, binancecoin: the payment; one a block, from firstHeight on
    static final Map<String, List<Object>> blocks = new HashMap<>();
    static final Map<String, Long> firstHeight = new HashMap<>();
    static final Map<String, Double> prices = new HashMap<>();
    static final Map<String, String> members = new HashMap<>();
    static final List<JsonObject> sent = new ArrayList<>();
    static final Map<String, Long> lastNumber = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Stub::handle);
        server.start();
        System.out.println("stub listening on " + port);
    }

    static synchronized void handle(HttpExchange exchange) {
        int status = 200;
        Object answer;
        try {
            Context.propagate(context);
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(path, query(exchange.getRequestURI().getRawQuery()), body);
            if (answer == null) {
                status = 404;
                answer = "not found";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
            answer = "" + e;
        }
        try (exchange) {
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                    : (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                    : answer instanceof String ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Object answer(String path, Map<String, String> query, String body) {
        Matcher m;
        switch (path) {
            case "/stub/pay": return pay(JsonParser.parseString(body).getAsJsonObject());
            case "/stub/price": {
                JsonObject price = JsonParser.parseString(body).getAsJsonObject();
                prices.put(price.get("id").getAsString(), price.get("usd").getAsDouble());
                return price;
            }
            case "/stub/member": {
                JsonObject member = JsonParser.parseString(body).getAsJsonObject();
                members.put(member.get("chat_id").getAsString() + ":" + member.get("user_id").getAsString(), member.get("status").getAsString());
                return member;
            }
            case "/stub/sent": return sent;
            case "/stub/reset": {
                for (Map<?, ?> map : List.of(payments, blocks, firstHeight, prices, members, lastNumber)) map.clear();
                sent.clear();
                return "reset";
            }
            case "/ethereum":
            case "/binancecoin": return rpc(path.substring(1), JsonParser.parseString(body).getAsJsonObject());
            case "/api/v2/getTransactions": return tonTransactions(query);
            case "/api/v3/simple/price": return prices(query);
            case "/v1/completions": return completion(JsonParser.parseString(body).getAsJsonObject());
        }
        if ((m = TRONGRID.matcher(path)).matches()) {
            // Only limit is read: TronGrid's other query options and its fingerprint paging are
            // ignored. The trc20 list holds only usdt payments, whatever contract is asked for.
            return tronGrid(m.group(2) != null ? "usdt" : "tron", m.group(1), Integer.parseInt(query.getOrDefault("limit", "20")));
        }
        if ((m = BLOCK_HEIGHT.matcher(path)).matches()) {
            Block block = (Block) atHeight("bitcoin", Long.parseLong(m.group(1)));
            return block == null ? null : block.getHashAsString();
        }
        if ((m = BLOCK_RAW.matcher(path)).matches()) {
            for (Object block : blocks("bitcoin")) {
                if (((Block) block).getHashAsString().equals(m.group(1))) return ((Block) block).bitcoinSerialize();
            }
            return null;
        }
        if ((m = BOT.matcher(path)).matches()) {
            return m.group(1).equals("sendMessage") ? sendMessage(JsonParser.parseString(body).getAsJsonObject())
                    : chatMember(JsonParser.parseString(body).getAsJsonObject());
        }
        return null;
    }

    // state -----------------------------------------------------------------------------------------------------------

    static Object pay(JsonObject pay) {
        String chain = pay.get("chain").getAsString();
        BigDecimal amount = pay.get("amount").getAsBigDecimal();
        long now = System.currentTimeMillis();
        if (!pay.has("tx")) pay.addProperty("tx", (chain.equals("ethereum") || chain.equals("binancecoin") ? "0x" : "") + randomHex());
        if (!pay.has("from")) pay.addProperty("from", "stub-sender");
        pay.addProperty("time", now);
        switch (chain) {
            case "usdt":
            case "tron":
                pay.addProperty("units", amount.movePointRight(6).toBigIntegerExact());
                // a Tron block every 3 s since its genesis
                pay.addProperty("number", nextNumber(chain, (now - 1529891469000L) / 3000));
                break;
            case "the-open-network":
                pay.addProperty("units", amount.movePointRight(9).toBigIntegerExact());
                pay.addProperty("number", nextNumber(chain, now * 1000));
                break;
            case "bitcoin":
                blocks(chain).add(bitcoinBlock(pay.get("address").getAsString(), amount.movePointRight(8).longValueExact(), pay.get("tx").getAsString(), now));
                return pay;
            case "ethereum":
            case "binancecoin":
                pay.addProperty("units", amount.movePointRight(18).toBigIntegerExact());
                blocks(chain).add(pay);
                return pay;
            default:
                throw new IllegalArgumentException("unknown chain " + chain);
        }
        payments.computeIfAbsent(chain, c -> new ArrayList<>()).add(pay);
        return pay;
    }

    static long nextNumber(String chain, long candidate) {
        return lastNumber.merge(chain, candidate, (last, next) -> Math.max(last + 1, next));
    }

    static List<Object> blocks(String chain) {
        return blocks.computeIfAbsent(chain, c -> new ArrayList<>());
    }

    static Object atHeight(String chain, long height) {
        long index = height - firstHeight.computeIfAbsent(chain, c -> height);
        List<Object> list = blocks(chain);
        return index >= 0 && index < list.size() ? list.get((int) index) : null;
    }

    // Bitcoin ---------------------------------------------------------------------------------------------------------

    // One transaction paying the address, spending an outpoint named after the tx tag so each payment has its own txid.
    static Block bitcoinBlock(String address, long satoshi, String tx, long now) {
        Transaction tran = new Transaction(BTC);
        tran.addInput(new TransactionInput(BTC, tran, new byte[0],
                new TransactionOutPoint(BTC, 0, Sha256Hash.of(tx.getBytes(StandardCharsets.UTF_8)))));
        tran.addOutput(Coin.valueOf(satoshi), Address.fromString(BTC, address));
        List<Object> chain = blocks("bitcoin");
        Sha256Hash prev = chain.isEmpty() ? BTC.getGenesisBlock().getHash() : ((Block) chain.get(chain.size() - 1)).getHash();
        // Unlike any block Blockstream serves, this block has no coinbase transaction. Its one
        // input spends a made-up outpoint with an empty script, and nonce 0 is not searched to
        // meet the target.
        return new Block(BTC, Block.BLOCK_VERSION_BIP65, prev, null, now / 1000, Block.EASIEST_DIFFICULTY_TARGET, 0, List.of(tran));
    }

    // Ethereum, BNB ---------------------------------------------------------------------------------------------------

    static Object rpc(String chain, JsonObject request) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", request.get("id"));
        // Only eth_getBlockByNumber is served, so any other method, including ones real nodes
        // support, gets the method-not-found error.
        if (!"eth_getBlockByNumber".equals(request.get("method").getAsString())) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32601);
            error.addProperty("message", "the method " + request.get("method").getAsString() + " does not exist/is not available");
            response.add("error", error);
            return response;
        }
        JsonArray params = request.getAsJsonArray("params");
        // Long.decode accepts only a number, so block tags such as "latest", which real nodes
        // accept, end in a 400 answer here.
        long height = Long.decode(params.get(0).getAsString());
        JsonObject pay = (JsonObject) atHeight(chain, height);
        if (pay == null) {
            response.add("result", JsonNull.INSTANCE);
            return response;
        }
        // Block hashes here are SHA-256 of the chain name and height, not the Keccak hash of a
        // header, so they cannot be checked against the block. parentHash follows the same rule.
        String hash = blockHash(chain, height);
        JsonObject tran = new JsonObject();
        tran.addProperty("hash", pay.get("tx").getAsString());
        tran.addProperty("blockHash", hash);
        tran.addProperty("blockNumber", hex(height));
        tran.addProperty("transactionIndex", "0x0");
        tran.addProperty("nonce", "0x0");
        tran.addProperty("from", pay.get("from").getAsString());
        tran.addProperty("to", pay.get("address").getAsString());
        tran.addProperty("value", "0x" + pay.get("units").getAsBigInteger().toString(16));
        // Gas, gas price and nonce are fixed values, not taken from the payment.
        tran.addProperty("gas", "0x5208");
        tran.addProperty("gasPrice", "0x0");
        tran.addProperty("input", "0x");
        JsonArray transactions = new JsonArray();
        if (params.get(1).getAsBoolean()) transactions.add(tran);
        else transactions.add(tran.get("hash"));
        JsonObject block = new JsonObject();
        block.addProperty("number", hex(height));
        block.addProperty("hash", hash);
        block.addProperty("parentHash", blockHash(chain, height - 1));
        block.addProperty("timestamp", hex(pay.get("time").getAsLong() / 1000));
        block.add("transactions", transactions);
        block.add("uncles", new JsonArray());
        response.add("result", block);
        return response;
    }

    static String blockHash(String chain, long height) {
        return "0x" + Sha256Hash.of((chain + height).getBytes(StandardCharsets.UTF_8));
    }

    static String hex(long value) {
        return "0x" + Long.toHexString(value);
    }

    // TronGrid, toncenter: newest first -------------------------------------------------------------------------------

    static Object tronGrid(String chain, String address, int limit) {
        List<Object> data = new ArrayList<>();
        for (JsonObject pay : newestFirst(chain, address, Long.MIN_VALUE, limit)) {
            if (chain.equals("usdt")) {
                data.add(Map.of("transaction_id", pay.get("tx").getAsString(), "from", pay.get("from").getAsString(),
                        "to", address, "value", pay.get("units").getAsString(), "type", "Transfer",
                        "block_timestamp", pay.get("time").getAsLong()));
            } else {
                Map<String, Object> contract = Map.of("type", "TransferContract", "parameter", Map.of(
                        "value", Map.of("amount", pay.get("units").getAsLong(), "owner_address", pay.get("from").getAsString(), "to_address", address),
                        "type_url", "type.googleapis.com/protocol.TransferContract"));
                data.add(Map.of("txID", pay.get("tx").getAsString(), "blockNumber", pay.get("number").getAsLong(),
                        "block_timestamp", pay.get("time").getAsLong(), "ret", List.of(Map.of("contractRet", "SUCCESS")),
                        "raw_data", Map.of("contract", List.of(contract), "timestamp", pay.get("time").getAsLong())));
            }
        }
        return Map.of("data", data, "success", true, "meta", Map.of("at", System.currentTimeMillis(), "page_size", data.size()));
    }

    // Transactions after to_lt, as toncenter gives them.
    static Object tonTransactions(Map<String, String> query) {
        List<Object> result = new ArrayList<>();
        for (JsonObject pay : newestFirst("the-open-network", query.get("address"),
                Long.parseLong(query.getOrDefault("to_lt", "0")), Integer.parseInt(query.getOrDefault("limit", "10")))) {
            result.add(Map.of("@type", "raw.transaction", "utime", pay.get("time").getAsLong() / 1000,
                    "transaction_id", Map.of("@type", "internal.transactionId", "lt", pay.get("number").getAsString(), "hash", pay.get("tx").getAsString()),
                    "in_msg", Map.of("@type", "raw.message", "source", pay.get("from").getAsString(), "destination", query.get("address"),
                            "value", pay.get("units").getAsString()),
                    "out_msgs", List.of()));
        }
        return Map.of("ok", true, "result", result);
    }

    static List<JsonObject> newestFirst(String chain, String address, long afterNumber, int limit) {
        List<JsonObject> list = payments.getOrDefault(chain, List.of());
        List<JsonObject> result = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0 && result.size() < limit; i--) {
            JsonObject pay = list.get(i);
            if (pay.get("address").getAsString().equals(address) && pay.get("number").getAsLong() > afterNumber) result.add(pay);
        }
        return result;
    }

    // price service, Telegram, model ----------------------------------------------------------------------------------

    static Object prices(Map<String, String> query) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String id : query.getOrDefault("ids", "").split(",")) {
            // vs_currencies is used whole as a single key holding the usd price. A list such as
            // "usd,eur" therefore gives one odd key, where the real service gives a price for each
            // currency.
            if (prices.containsKey(id)) result.put(id, Map.of(query.getOrDefault("vs_currencies", "usd"), prices.get(id)));
        }
        return result;
    }

    static Object chatMember(JsonObject request) {
        String userId = request.get("user_id").getAsString();
        String status = members.getOrDefault(request.get("chat_id").getAsString() + ":" + userId, "left");
        return Map.of("ok", true, "result", Map.of("user", Map.of("id", Long.parseLong(userId), "is_bot", false), "status", status));
    }

    static Object sendMessage(JsonObject request) {
        sent.add(request);
        // message_id counts every message received here across all chats, whereas Telegram numbers
        // messages within each chat.
        return Map.of("ok", true, "result", Map.of("message_id", sent.size(), "chat", Map.of("id", request.get("chat_id")),
                "date", System.currentTimeMillis() / 1000, "text", request.get("text").getAsString()));
    }

    // Gpt joins its own lines with CRLF and puts the file after a bare LF: the answer is that file,
    // or the prompt when no file came, after the final-channel tag of the model's output.
    static Object completion(JsonObject request) {
        String prompt = request.get("prompt").getAsString();
        Matcher file = Pattern.compile("(?<!\r)\n").matcher(prompt);
        String text = file.find() ? prompt.substring(file.end()) : prompt;
        return Map.of("id", "cmpl-" + randomHex(), "object", "text_completion", "model", request.get("model").getAsString(),
                "created", System.currentTimeMillis() / 1000,
                "choices", List.of(Map.of("index", 0, "text", "<|channel|>final<|message|>" + text, "finish_reason", "stop")));
    }

    // helpers ---------------------------------------------------------------------------------------------------------

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    static String randomHex() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
