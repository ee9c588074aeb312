package org.tormevia.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;

class NodeTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void tokenInfoAnswersUsdt() throws Exception {
        Map<String, Object> token = (Map<String, Object>) TestServer.get("mfm-token/token", "domain", "usdt").get("token");
        assertEquals("usdt", token.get("domain"));
    }
}
