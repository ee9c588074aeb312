package org.tormevia.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.token.utils.Utils;

/**
 * Needs the stand-in stubs/Stub.java at the settings' address (TestServer starts it); it hands back the file it was sent.
 */
class GptTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void securityRewritesAFileWithTheModelsAnswer() {
        String file = Gpt.SERVERS + "src/GptTestFile.java";
        // a new content each run, so the answer is not one cached before
        String content = "class GptTestFile {\n    long made = " + System.nanoTime() + ";\n}\n";
        Utils.writeFile(file, content);
        Security.main(new String[0]);
        assertEquals(content.trim().replace("\n", "\r\n"), Utils.readFile(file));
        new File(file).delete();
    }

    @Test
    void taskRewritesTheClassItNames() throws Exception {
        String file = Gpt.SERVERS + "src/GptTaskFile.java", other = Gpt.SERVERS + "src/sub/Task.java";
        String content = "class GptTaskFile {\n    long made = " + System.nanoTime() + ";\n}\n";
        Utils.writeFile(file, content);
        Utils.writeFile(other, "class Task {\n}\n");
        CoderTask.processTask("mfm-task GptTaskFile keep it");
        assertEquals(content.trim().replace("\n", "\r\n"), Utils.readFile(file));
        assertEquals("class Task {\n}\n", Utils.readFile(other));
        new File(file).delete();
        Utils.deleteDirRecursively(Gpt.SERVERS + "src/sub");
    }
}
