/*
 * Starts a second Node as a separate JVM process in a temporary folder, with the master's URL as
 * its argument. The folder holds a copy of the master's active request log as requests.json, and a
 * settings.ini whose HTTP and FTP ports are rewritten to free ones. The test waits until the
 * replica answers an account exactly as the master does. It then posts a send to the replica and
 * waits until the master knows the new account. The process is stopped and its folder deleted
 * whatever the outcome.
 */
package org.tormevia.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

class ReplicaTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * A second Node, as its user starts it: in its own folder, with the master's log as requests.json.
     */
    @Test
    void replicaReplaysTheLogAndForwardsItsSends() throws Exception {
        String password = Utils.hash("replica test user"), address = Send.hashAddress(password);
        // Opens the account at 0 with a start pass, so the following transfer has an account to
        // land in.
        TestServer.post("mfm/send", "domain", "usdt", "to", address, "amount", 0,
                "pass", Send.tokenStartPass("usdt", address, password));
        // the last record of the log
        TestServer.post("mfm/send", "domain", "usdt", "from", NodeInit.USER_ADDRESS, "to", address, "amount", 1.5,
                "pass", Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD));

        Path dir = Files.createTempDirectory(Path.of("."), "replica");
        // the last record without the separator after it
        Files.writeString(dir.resolve("requests.json"), Utils.readFile(Send.REQUESTS_ACTIVE).replaceAll(",\\s*$", ""));
        int port = freePort();
        // Each pattern needs the port= line right after its section header. If it does not match,
        // replaceFirst leaves the master's port and the replica tries to bind the same one.
        Files.writeString(dir.resolve("settings.ini"), Utils.readFile("settings.ini")
                .replaceFirst("(\\[http\\]\\s*\\nport=)\\d+", "$1" + port)
                .replaceFirst("(\\[ftp\\]\\s*\\nport=)\\d+", "$1" + freePort()));
        // The replica runs on the same Java executable (or java from the PATH when that is
        // unknown), the same classpath and Node's main, with the master URL minus its trailing
        // slash. The working directory makes it read this folder's files, and all its output goes
        // to out.log.
        Process replica = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), Node.class.getName(), TestServer.url("").replaceAll("/$", ""))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        try {
            String replicaUrl = "http://localhost:" + port + "/";
            // await covers start-up and replay, during which this request fails.
            Map<String, Object> account = await(() -> Utils.parseMap(Request.get(replicaUrl + "mfm-token/account",
                    Request.map("domain", "usdt", "address", address))));
            // The whole answers must be equal, so the replica must have replayed both the
            // account's opening and the 1.5 transfer.
            assertEquals(TestServer.get("mfm-token/account", "domain", "usdt", "address", address), account);

            String password2 = Utils.hash("replica test user 2"), address2 = Send.hashAddress(password2);
            Request.post(replicaUrl + "mfm/send", Request.map("domain", "usdt", "to", address2, "amount", "0",
                    "pass", Send.tokenStartPass("usdt", address2, password2)));
            // The master has no such account until the replica forwards the send, so await retries
            // until it does.
            await(() -> TestServer.get("mfm-token/account", "domain", "usdt", "address", address2));
        } finally {
            // Waiting for the exit before deleting means the process no longer writes out.log or
            // other files in the folder.
            replica.destroy();
            replica.waitFor();
            Utils.deleteDirRecursively(dir.toString());
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, and the socket is closed again so the replica
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Retries the call for up to a minute while it throws.
     */
    private static <T> T await(Callable<T> call) throws Exception {
        // This makes up to 601 calls with a 100 ms sleep between them, and the failure of the call
        // at i == 600 is rethrown.
        for (int i = 0; ; i++) {
            try {
                return call.call();
            } catch (Exception e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }
}
