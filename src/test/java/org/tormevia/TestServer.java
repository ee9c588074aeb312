package org.tormevia;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tormevia.app.Exchange;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

/**
 * One Exchange for the whole test run, started as Exchange.main starts it, in the copy of www/ that
 * Maven makes under target/test-www, and called over HTTP.
 */
public class TestServer {

    private static final HttpClient client = HttpClient.newHttpClient();
    private static Exchange exchange;

    public static synchronized void start() throws Exception {
        if (exchange != null) return;
        useFreePorts();
        startStandIn();
        exchange = new Exchange(null);
        exchange.start();
    }

    public static String url(String path) {
        return "http://localhost:" + Settings.getInteger("http", "port", 80) + "/" + path;
    }

    /**
     * GET with key, value, ... query parameters; an error answer throws ContractException.
     */
    public static Map<String, Object> get(String path, Object... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(query.length() == 0 ? "?" : "&").append(params[i]).append("=")
                    .append(URLEncoder.encode("" + params[i + 1], StandardCharsets.UTF_8));
        }
        return answer(client.send(HttpRequest.newBuilder(URI.create(url(path) + query)).build(),
                HttpResponse.BodyHandlers.ofString()));
    }

    /**
     * POST of a JSON body made of key, value, ...; an error answer throws ContractException.
     */
    public static Map<String, Object> post(String path, Object... body) throws Exception {
        return answer(client.send(HttpRequest.newBuilder(URI.create(url(path)))
                        .POST(HttpRequest.BodyPublishers.ofString(Utils.gson.toJson(Request.map(body)))).build(),
                HttpResponse.BodyHandlers.ofString()));
    }

    public static String getText(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url(path))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Opens an account, or makes the token with its supply when the domain is new.
     */
    public static void openAccount(String domain, String address, String password, double amount) throws Exception {
        post("mfm/send", "domain", domain, "to", address, "amount", "" + amount,
                "pass", Send.tokenStartPass(domain, address, password));
    }

    public static void send(String domain, String from, String password, String to, double amount) throws Exception {
        post("mfm/send", "domain", domain, "from", from, "to", to, "amount", "" + amount,
                "pass", Send.tokenPass(domain, from, password));
    }

    /**
     * mfm-telegram/login with the fields signed as Telegram signs them with the bot token.
     */
    public static Map<String, Object> login(long userId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Settings.get("telegram", "token").getBytes()), "HmacSHA256"));
        String fields = "auth_date=1700000000\nuser_id=" + userId;
        return get("mfm-telegram/login", "auth_date", 1700000000, "user_id", userId, "hash", HexFormat.of().formatHex(mac.doFinal(fields.getBytes())));
    }

    private static Map<String, Object> answer(HttpResponse<String> response) {
        Map<String, Object> map = Utils.parseMap(response.body());
        if (response.statusCode() != 200) throw new ContractException((String) map.get("message"));
        return map;
    }

    /**
     * Starts the stand-in for the outside servers, stubs/Stub.java, when nothing answers at its address.
     */
    private static void startStandIn() throws Exception {
        URI stub = URI.create(Settings.get("telegram", "bot_api_url"));
        if (answers(stub)) return;
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "../../stubs/Stub.java", "" + stub.getPort())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 60 && !answers(stub); i++) Thread.sleep(1000);
    }

    private static boolean answers(URI uri) {
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Points the copied settings at free ports, so that a node already running here does not clash.
     */
    private static void useFreePorts() throws Exception {
        File file = new File("settings.ini");
        String settings = Utils.readFile(file.getPath());
        for (String section : new String[]{"http", "ftp"}) {
            try (ServerSocket socket = new ServerSocket(0)) {
                settings = settings.replaceFirst("(\\[" + section + "\\]\\s*\\nport=)\\d+", "$1" + socket.getLocalPort());
            }
        }
        Utils.writeFile(file.getPath(), settings);
    }
}
