/*
 * Checks UserAgentParser.parse on three real agent strings: Chrome on Windows, Chrome on an
 * Android phone, and Safari on an iPhone. The first two compare the whole returned map, so an
 * extra or missing key fails them. The iPhone case checks only the os field.
 */
package org.tormevia.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.tormevia.servers.utils.UserAgentParser;

class UserAgentParserTest {

    @Test
    void parsesDesktopAndPhoneAgents() {
        assertEquals(Map.of("browser", "chrome", "browser_version", "120.0", "os", "windows", "os_version", "10",
                "device", "desktop"), UserAgentParser.parse("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"));
        // The Mobile token marks the device as mobile, and Android 13 gives os android with
        // version 13.
        assertEquals(Map.of("browser", "chrome", "browser_version", "120.0", "os", "android", "os_version", "13",
                "device", "mobile"), UserAgentParser.parse("Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"));
        // "iPhone OS" maps to ios even though the string also says Mac OS X.
        assertEquals("ios", UserAgentParser.parse("Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) "
                + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1").get("os"));
    }
}
