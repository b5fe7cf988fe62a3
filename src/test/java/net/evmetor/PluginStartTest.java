/*
 * Starts the plug-in in a temporary folder, checks that its three data files exist, then has a
 * joined player ask for help and reads the chat that comes back.
 */
package net.evmetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    Path folder;

    @Test
    void startsWritesItsFilesAndAnswersHelp() throws Exception {
        TestServer server = new TestServer(folder);
        for (String file : new String[] {"config.yml", "messages.yml", "custom_cmds.yml"}) {
            assertTrue(Files.exists(server.dataFolder.resolve(file)), file);
        }
        String out = server.run(0, "join Steve", "Steve: /evmetor help");
        assertTrue(out.contains("[Steve] chat: §8[§aEvmeTor§8] §7Available Commands"), out);
        // Exactly four chat lines must reach Steve in all, so adding or dropping a help line fails
        // here.
        assertEquals(4, out.lines().filter(line -> line.startsWith("[Steve] chat:")).count(), out);
    }
}
