/*
 * Handles token transfers as a request: run reads domain, from, to, amount, pass and delegate, and
 * tokenSend validates them, moves balances, advances each sender's hash-chained key and queues
 * accounts, tokens and transactions in this instance's pending collections. Nothing is stored
 * until commit, which writes transactions and their indexes, then accounts, then tokens, then runs
 * the parent commit, and finally replays the request to the requests file, the master node and the
 * listeners. Accounts are stored under domain plus address, and a per-domain account named by
 * GENESIS_ADDRESS issues the supply and registers new accounts. Static helpers build passes and
 * addresses and query the shared stores.
 */
package org.tormevia.token.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.charts.PostChart;
import org.tormevia.gdb.BigChain64;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.MultiTop;
import org.tormevia.gdb.SearchIndex;
import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.chain.String64ChainCell;
import org.tormevia.servers.WssServer;
import org.tormevia.token.Node;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.DepositListener;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.base.model.Transaction;
import org.tormevia.token.utils.Base58;
import org.tormevia.token.utils.Base64;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Send extends PostChart {

    public static final String APP = "tokens";
    public static final String GENESIS_ADDRESS = "owner";
    public static final String NUMBER_CHARS = "0123456789";
    public static final String ENG_ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    /**
     * Allowed domain characters are digits, lowercase Latin letters, hyphen and underscore, so an
     * uppercase letter fails validateDomain.
     */
    public static final String DOMAIN_CHARS = NUMBER_CHARS + ENG_ALPHABET + "-_";

    public static final String REQUESTS_FILENAME = "requests.json";
    /**
     * Relative path that depositSuccess appends each committed request's JSON to.
     */
    public static final String REQUESTS_ACTIVE = "db-tokens/" + REQUESTS_FILENAME;

    /**********************************************************
     * Tokens & Transactions
     */
    public static final BigMap<Transaction> transByHash = new BigMap<>(APP, "transByHash", Transaction.class);
    /**
     * Keyed by token domain; getToken hands out clones of these entries.
     */
    public static final BigMap<Token> tokensByDomain = new BigMap<>(APP, "tokensByDomain", Token.class);

    /**********************************************************
     * Accounts
     */
    private static final BigMap<Account> accounts = new BigMap<Account>(APP, "accounts", Account.class);
    /**
     * Keeps the 10 highest balances, grouped by the domain passed to put in commitAccounts.
     */
    public static final MultiTop<Account> topAccounts = new MultiTop<Account>(
            APP, "accounts", accounts, Comparator.comparingDouble(t -> t.balance), 10);

    /**********************************************************
     * Indexes & Search
     */
    protected static final SearchIndex tokensSearch = new SearchIndex(APP, "tokensSearch");

    /**********************************************************
     * Relations
     */
    public static final BigChain64 userDomains= new BigChain64(APP, "userDomains");
    /**
     * Per-address list of transaction next_hash values, appended for both sender and receiver.
     */
    public static final BigChain64 userTrans = new BigChain64(APP, "userTrans");
    /**
     * Keyed by domain + from + to; getTrans reads it only when both a domain and a receiver are
     * given.
     */
    private static final BigChain64 fromToTransByDomain = new BigChain64(APP, "fromToTransByDomain");

    /**********************************************************
     * Top Tokens
     */
    public static final Top<Token> topMining = new Top<>(
            APP, "topMining3", tokensByDomain,
            Comparator.comparingLong(t -> t.difficulty),
            10
    );

    /**
     * Run for each committed transaction, but only when Node.isStarted.
     */
    public static final List<DepositListener> depositListeners = new ArrayList<>();
    /**
     * Run for each committed transaction in depositSuccess regardless of Node.isStarted.
     */
    public static final List<DepositListener> loaderListeners = new ArrayList<>();

    /**********************************************************
     * Transaction Processor
     */
    public Map<String, Account> accountsNew = new HashMap<>();
    /**
     * Pending state of this instance: accountsNew, keyed like accounts, shadows stored accounts so
     * several tokenSend calls in one request see each other's changes, and transactionsNew keeps
     * send order until commitTrans reverses it.
     */
    public List<Transaction> transactionsNew = new ArrayList<>();

    /**
     * Tokens queued by setToken; commitTokens writes and clears them.
     */
    public List<Token> tokensNew = new ArrayList<>();

    @Override
    public void run() {

        String domain = getRequired("domain");
        // Without a from parameter the request takes the account-creation path, and amount
        // defaults to 0.
        String from = getString("from", GENESIS_ADDRESS);
        String to = getRequired("to");
        Double amount = getDouble("amount", 0d);
        String pass = getRequired("pass");
        String delegate = getString("delegate");

        if (scriptPath == null) {
            time();
        }

        tokenSend(scriptPath, domain, from, to, amount, pass, delegate);
    }

    /**********************************************************
     * Token Utils
     */
    public static String hashAddress(String password) {
        // The address depends only on the password hash, so one password always yields the same
        // address.
        return address(Utils.hash(password));
    }

    public static String address(String addressBase64) {
        byte[] hash = Base64.decode(addressBase64);
        byte[] addressBytes = new byte[20];
        // Keeps only the last 20 bytes of the decoded hash, which needs at least 20 bytes.
        System.arraycopy(hash, hash.length - 20, addressBytes, 0, 20);
        // The V prefix plus 20 Base58-encoded bytes is exactly the shape validateAddress accepts.
        return "V" + Base58.encode(addressBytes);
    }

    public static String tokenKey(String domain, String address, String password, String prevKey) {
        // A null prevKey is treated as empty, so tokenKey(..., null) equals tokenKey(..., "").
        return Utils.hash(domain + address + password + (prevKey == null ? "" : prevKey));
    }

    public static String tokenNextHash(String domain, String address, String password, String prevKey) {
        return Utils.hash(tokenKey(domain, address, password, prevKey));
    }

    public static String tokenStartPass(String domain, String address, String password) {
        // A leading colon makes the key part empty: ":h" splits into key "" and next hash h, the
        // form the genesis branch of tokenSend requires.
        return ":" + tokenNextHash(domain, address, password, "");
    }

    public static String tokenPass(String domain, String address, String password, String prevKey) {
        // key is derived from the stored prev_key and must hash to the stored next_hash; nextHash
        // commits to the key the following send will reveal. Trace: registration stores next_hash
        // = hash(k0) with k0 = tokenKey(..., ""); the first send reveals k0, then stores prev_key
        // k0 and next_hash hash(k1) with k1 = tokenKey(..., k0).
        String key = tokenKey(domain, address, password, prevKey);
        String nextHash = tokenNextHash(domain, address, password, key);
        return key + ":" + nextHash;
    }

    public static String tokenPass(String domain, String address, String password) {
        // Reads committed state only; for an account already changed in the same uncommitted
        // request, tokenPassCached gives the right key.
        Account account = getAccount(domain, address);
        return tokenPass(domain, address, password,
                account == null ? null : (account.prev_key == null ? "" : account.prev_key));
    }


    /**********************************************************
     * View Accounts, Token, Transactions
     */
    protected String tokenPassCached(String domain, String address, String password) {
        // Checks pending accounts first, so a second send from one account in the same request
        // builds on the prev_key the first send set.
        Account account = getAccountCached(domain, address);
        return tokenPass(domain, address, password,
                account == null ? null : (account.prev_key == null ? "" : account.prev_key));
    }

    private void setTran(Transaction tran) {
        transactionsNew.add(tran);
    }

    public static Token getToken(String domain) {
        Token token = tokensByDomain.get(domain);
        if (token != null) {
            // Clone keeps callers from changing the stored token instance.
            token = token.clone();
        }
        return token;
    }

    public void setToken(Token token) {
        tokensNew.add(token);
    }

    public static Account getAccount(String domain, String address) {
        return accounts.get(domain + address);
    }

    protected Account getAccountCached(String domain, String address) {
        // A pending account takes precedence over the stored one.
        Account account = accountsNew.get(domain+address);
        if (account == null) {
            account = getAccount(domain, address);
        }
        return account;
    }

    private void setAccountCached(Account account) {
        accountsNew.put(account.domain + account.address, account);
    }

    public static List<Account> getSubAccounts(String address) {
        List<Account> result = new ArrayList<>();
        // Takes up to 30 domains from the end of the list that commitAccounts appends to when the
        // address first gets an account in a domain.
        List<String> domains = userDomains.getStringsFromEnd(address, 30L) ;
        for (String domain:domains) {
            Account account = getAccount(domain, address);
            if (account != null) {
                account.token = getToken(domain);
                result.add(account);
            }
        }
        return result;
    }

    /**********************************************************
     * Token Tests
     */
    public void validateDomain(String domain) {
        if (domain == null) Utils.error("domain is null");
        // Lengths 3 through 32 inclusive pass.
        if (domain.length() < 3 || domain.length() > 32) Utils.error("domain length has to be between 3 and 32");
        if (!Utils.isValidChars(domain, DOMAIN_CHARS)) Utils.error("domain has to contain only english letters, numbers and underscore");
    }

    public boolean validateAddress(String address) {
        if (address == null) Utils.error("address is null");
        if (!address.startsWith("V")) Utils.error("first symbol in address has to be V");
        // The part after V must decode to the 20 bytes that address produces.
        if (Base58.decode(address.substring(1)).length != 20) Utils.error("after base58 decode size has to be 20");
        return true;
    }

    /**
     * A null or empty delegate passes; otherwise a delegate starting with "/" is rejected.
     */
    private void validateContract(String delegate) {
        if (Utils.isEmpty(delegate)) {
            return;
        }
        if (delegate.startsWith("/")) Utils.error("contract has not be starts from /");
    }

    /**********************************************************
     * Utils
     */
    public static List<Transaction> getTrans(String domain, String from, String to, Long offset, Long size) {
        List<Transaction> result = new ArrayList<>();
        // Clamps size to 1..100, e.g. 500 becomes 100 and 0 becomes 1.
        size = Math.max(Math.min(size,100),1);

        List<String64ChainCell> hashes;
        // With domain and receiver both set, reads the pair index; otherwise reads the from
        // address's userTrans list, which spans all domains and includes transactions it received.
        if (Utils.isNotEmpty(domain) && Utils.isNotEmpty(to)) {
            hashes = fromToTransByDomain.getPageReverse(domain+from+to, offset, size);
        } else {
            hashes = userTrans.getPageReverse(from, offset, size);
        }
        for (String64ChainCell next_hash : hashes) {
            // Hashes resolve through transByHash, which commitTrans fills before appending index
            // entries.
            Transaction tran = transByHash.get(next_hash.value);
            result.add(tran);
        }
        return result;
    }

    public static Double getBalance(String domain, String address) {
        Account account = getAccount(domain, address);
        // null separates a missing account from a zero balance; getBalanceOrZero folds both into
        // 0.
        return account != null ? account.balance : null;
    }

    public static double getBalanceOrZero(String domain, String address) {
        Double balance = getBalance(domain, address);
        return balance != null ? balance : 0;
    }

    /**********************************************************
     * Sender
     */

    protected String tokenSend(
            String scriptPath, String domain, String fromAddress, String toAddress,
            Double amount, String pass, String delegate) {

        // A self-transfer is allowed only with amount 0, which is how changePass rotates keys.
        if (fromAddress.equals(toAddress) && amount != 0d) {
            Utils.error("from address and to address are the same");
        }
        // Amounts that Utils.round would change are rejected, so balances stay on its grid.
        if (amount - Utils.round(amount) != 0) {
            Utils.error("max amount decimals is 4");
        }

        if (amount < 0) {
            Utils.error("amount less than 0");
        }

        if (scriptPath == null) {
            Utils.error("script path null");
        }

        validateAddress(toAddress);
        // pass has the form "key:nextHash"; ":h" gives key "" and nextHash "h".
        String key = pass != null ? pass.split(":")[0] : null;
        String nextHash = pass != null ? pass.split(":")[1] : null;

        if (fromAddress.equals(GENESIS_ADDRESS) && Utils.isNotEmpty(key)) {
            Utils.error("when you create account key has to be empty");
        }

        if (fromAddress.equals(GENESIS_ADDRESS)) {
            // create account and token
            validateDomain(domain);
            validateContract(delegate);

            // The first creation in a domain also makes the owner holding the whole supply and
            // needs a nonzero amount; later creations reuse the existing owner.
            if (getAccount(domain, GENESIS_ADDRESS) == null) {
                if (amount == 0d) {
                    Utils.error("when you create token amount has to be more than 0");
                }
                // first account
                Account owner = new Account();
                owner.domain = domain;
                owner.address = GENESIS_ADDRESS;
                owner.prev_key = "";
                owner.next_hash = "";
                owner.balance = amount;
                // With a delegate set, the owner goes through the delegate branch below, where
                // GENESIS_ADDRESS passes without a key check.
                owner.delegate = "mfm/send";
                setAccountCached(owner);

                if (amount > 0) {
                    // create token
                    setToken(new Token(domain, amount, delegate, toAddress));
                    // Increments the tokens_count chart that TokenProfile reads.
                    trackTotal(APP, "tokens_count");
                }
            }

            // second account
            if (getAccount(domain, toAddress) == null) {
                // The receiver starts at zero with next_hash taken from the pass, so its first own
                // send must reveal the key that hashes to it.
                Account to = new Account();
                to.domain = domain;
                to.address = toAddress;
                to.prev_key = "";
                to.next_hash = nextHash;
                to.balance = 0d;
                to.delegate = delegate;
                setAccountCached(to);

            } else {
                // An existing receiver rejects the whole request, so creation can't reset or top
                // up an account.
                Utils.error("account exists");
            }

        } else {
            // if we don't create account
            validateAddress(fromAddress);
        }

        // process balances
        Account from = getAccountCached(domain, fromAddress);
        // Both lookups go through the pending map, so accounts created just above are found.
        Account to = getAccountCached(domain, toAddress);

        if (from == null) {
            Utils.error("sender does not exist");
        }

        if (from.balance < amount) {
            Utils.error("balance is not enough");
        }

        if (to == null) {
            Utils.error("receiver does not exist");
        }

        // An account with a delegate skips the key check: only the owner, or a call whose
        // scriptPath equals that delegate, may spend from it; otherwise the revealed key must hash
        // to the stored next_hash.
        if (from.delegate != null) {
            if (from.address.equals(GENESIS_ADDRESS) || from.delegate.equals(scriptPath)) {
                // manager allow delegate, delegate can use manager account
            } else {
                //only delegated script can use account
                Utils.error("only delegated script can use account");
            }

        } else {
            // 2 если не контракт то проверяем пароль, и ключ стал паролем, new_key - новый пароль
            if (!from.next_hash.equals(Utils.hash(key))) {
                Utils.error("access denied");
            }
        }

        // The replaced next_hash goes into the transaction, linking it to the previous step of the
        // key chain.
        String prevHash = from.next_hash;
        // The revealed key becomes prev_key, the input tokenPass uses to derive the next key.
        from.prev_key = key;
        from.next_hash = nextHash;
        // Creating domain "abc" with 100: the owner goes 100 - 100 = 0 and the receiver 0 + 100 =
        // 100.
        from.balance = Utils.round(from.balance - amount);
        setAccountCached(from);

        // On a self-transfer the second lookup is skipped, so it can't overwrite from's new key
        // and next_hash in accountsNew when the two lookups returned separate objects.
        if (!fromAddress.equals(toAddress)) {
            to.balance = Utils.round(to.balance + amount);
            setAccountCached(to);
        }

        // The optional "n" parameter names a chart series that records the token address's balance
        // whenever that address sends or receives.
        String wrappedNetwork = getString("n");
        if(wrappedNetwork != null) {
            Token token = getToken(domain);
            // a token made by this request is not stored yet
            if (token == null) token = tokensNew.stream().filter(t -> t.domain.equals(domain)).findFirst().get();
            if(fromAddress.equals(token.address)) {
                track(APP, wrappedNetwork, from.balance);
            }
            if(toAddress.equals(token.address)) {
                track(APP, wrappedNetwork, to.balance);
            }
        }

        // commitTrans stores this under nextHash, so each pass's next hash identifies one
        // transaction.
        setTran(new Transaction(domain, fromAddress, toAddress, amount, key, nextHash, prevHash, delegate, time()));

        return nextHash;
    }

    /**
     * Registers through the genesis path only when no committed account exists; accounts pending
     * in this instance are not checked.
     */
    public void regAccount(String scriptPath, String domain, String address, String password, String delegate) {
        if (getAccount(domain, address) == null) {
            tokenSend(scriptPath, domain, GENESIS_ADDRESS, address, 0d, tokenStartPass(domain, address, password), delegate);
        }
    }

    public void changePass(String scriptPath, String domain, String address, String pass) {
        // Zero-amount self-send: the key part of pass must hash to the stored next_hash, and its
        // hash part becomes the new next_hash.
        tokenSend(scriptPath, domain, address, address, 0d, pass, null);
    }

    /**********************************************************
     * Commit
     */

    @Override
    public void commit() {
        //0. save transactions
        commitTrans();
        //1. save accounts
        commitAccounts();
        //2. commit token & update supplies
        commitTokens();
        //3. run default commit actions
        super.commit();

        // Runs after all storage writes and relies on transactionsNew, which commitTrans leaves
        // uncleared.
        depositSuccess();
    }

    public void commitTokens() {
        for (Token token:tokensNew) {
            // created == 0 marks a token not yet committed, so this block runs once per token.
            if(token.created == 0) {
                //only once set created at
                token.created = time();
                // usdt is priced at 1 with no 24h change; TokenProfile also counts it at face
                // value.
                if(token.domain.equals("usdt")) {
                    token.price = 1d;
                    token.price24 = 0d;
                }
                //set index for search
                tokensSearch.put(token.domain, token.domain);

                System.out.println("token created "+token.domain);
            }
            // Written on every commit, so a changed token replaces the stored one and is re-ranked
            // in topMining.
            tokensByDomain.put(token.domain, token);
            topMining.add(token);
        }
        tokensNew.clear();
    }

    public void commitTrans() {
        try {
            //New transactions to old way
            Collections.reverse(transactionsNew);

            //transByHash
            for (Transaction tran : transactionsNew) {
                // Every transaction is stored before any index entry points at it.
                transByHash.put(tran.next_hash, tran);
            }

            for (Transaction tran : transactionsNew) {
                fromToTransByDomain.addLast(tran.domain + tran.from + tran.to, tran.next_hash);
                userTrans.addLast(tran.from, tran.next_hash);
                // A self-transfer appends the same hash twice to that address's list.
                userTrans.addLast(tran.to, tran.next_hash);

                WssServer.broadcast("account:" + tran.from, tran);
                WssServer.broadcast("account:" + tran.to, tran);
                WssServer.broadcast("transactions", tran);

                // Owner-sent transactions (creations and registrations) are left out of the
                // per-domain chart but still count in trans_count.
                if (!tran.from.equals(GENESIS_ADDRESS)) {
                    trackTotal(APP, tran.domain + "_trans");
                }
            }
            trackTotal(APP, "trans_count", transactionsNew.size());

        } catch (Exception e) {
            // no account is committed without its transactions
            throw new RuntimeException(e);
        }
    }


    public void commitAccounts() {
        for (Account account : accountsNew.values()) {
            // Checked before the put below, so counters and userDomains change only on an
            // account's first commit.
            if (!accounts.containsKey(account.domain+account.address)) {
                // The owner is neither counted nor listed in userDomains.
                if (!account.address.equals(GENESIS_ADDRESS)) {
                    //real account not owner
                    trackTotal(APP, account.domain + "_accounts");
                    trackTotal(APP, "accounts_count");
                    userDomains.addLast(account.address, account.domain);
                }
            }
            accounts.put(account.domain+account.address, account);
            topAccounts.put(account.domain, account);
        }
        accountsNew.clear();
    }


    /**********************************************************
     * Callback
     */

    private void depositSuccess() {

        // With no queued transaction nothing is replayed, and the list is cleared only inside this
        // branch.
        if (transactionsNew.size() > 0) {
            Map<String, Object> fullParams = getBodyAndQueryParams();
            //save request json
            String paramsJson = Utils.gson.toJson(fullParams);
            // Each request is written as JSON followed by a comma, so the file is a
            // comma-separated run of objects without enclosing brackets.
            Utils.appendFile(REQUESTS_ACTIVE, paramsJson + ",");
            if (Node.isStarted){
                //send to master
                WssServer.broadcast("requests", fullParams);
                // Forwards the same parameters to the master at its address plus this scriptPath,
                // unless the master is empty or "localhost".
                if (Utils.isNotEmpty(Node.masterNode) && !Node.masterNode.equals("localhost")) {
                    Request.postAsync(Node.masterNode + "/" + scriptPath, fullParams);
                }

                // Iterates in the reversed order commitTrans left the list in.
                for (Transaction tran : transactionsNew) {
                    for (DepositListener depositListener : depositListeners) {
                        // Each listener call is caught on its own, so one failure doesn't stop
                        // other listeners or later transactions.
                        try {
                            depositListener.run(tran);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            //Listeners work both master and client
            for (Transaction tran : transactionsNew) {
                for (DepositListener depositListener : loaderListeners) {
                    try {
                        depositListener.run(tran);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Cleared last so both listener loops see the full list.
            transactionsNew.clear();
        }
    }

    public static void request(String domain, String from, String to, double amount, String pass, String delegate) {
        // Default contract path "mfm/send", the same value the owner account gets as its delegate.
        request("mfm/send", domain, from, to, amount, pass, delegate);
    }

    public static void request(String contract, String domain, String from, String to, double amount, String pass, String delegate) {
        // Each call runs a fresh Send, so pending state is never shared between requests; amount
        // travels as text and a null delegate as "".
        new Send().run(contract, Request.map("domain", domain, "from", from, "to", to, "pass", pass, "amount", "" + amount, "delegate", delegate == null ? "" : delegate));
    }

    public static void regAccount(String domain, String address, String password) {
        regAccount(domain, address, password, null);
    }

    public static void regAccount(String domain, String address, String password, String delegate) {
        if (getAccount(domain, address) == null) {
            // Skips when a committed account exists; otherwise sends the empty-key start pass
            // through the genesis path.
            request(domain, GENESIS_ADDRESS, address, 0d, tokenStartPass(domain, address, password), delegate);
        }
    }

    public static void regToken(String domain, String address, String password, double amount, String delegate) {
        // No existence check here; tokenSend rejects the request if the receiver account already
        // exists.
        request(domain, Send.GENESIS_ADDRESS, address, amount, tokenStartPass(domain, address, password), delegate);
    }
}
