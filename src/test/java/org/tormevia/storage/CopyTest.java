/*
 * Uploads a small file to the test server over FTP and asks the storage copy route to duplicate it
 * into a subfolder. It reads the copy back from disk, then checks that a source path climbing out
 * with .. is refused with "Invalid path".
 */
package org.tormevia.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

class CopyTest {

    @Test
    void fileSentOverFtpIsCopiedInsideStorageOnly() throws Exception {
        TestServer.start();
        // The credentials and port come from the settings' ftp section, and ;type=i asks Java's
        // FTP URL handler for binary mode.
        URL ftp = new URL("ftp://" + Settings.get("ftp", "user") + ":" + Settings.get("ftp", "password")
                + "@localhost:" + Settings.get("ftp", "port") + "/copy-test.txt;type=i");
        // The upload completes only when the stream closes, and try-with-resources closes it
        // before the copy is requested.
        try (OutputStream out = ftp.openConnection().getOutputStream()) {
            out.write("stored".getBytes());
        }

        TestServer.post("mfm-storage/copy", "from", "copy-test.txt", "to", "copies/copy-test.txt");
        // Route paths are relative to the storage folder, so "copies/copy-test.txt" lands at
        // storage/copies/copy-test.txt.
        assertEquals("stored", Utils.readFile("storage/copies/copy-test.txt"));

        assertEquals("Invalid path", assertThrows(RuntimeException.class, () ->
                TestServer.post("mfm-storage/copy", "from", "../settings.ini", "to", "settings.txt")).getMessage());
    }
}
