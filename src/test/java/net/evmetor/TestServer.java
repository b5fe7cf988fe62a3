package net.evmetor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stub.server.StubServer;

/**
 * Starts the stand-in server in a folder of its own with EvmeTor loaded from the test class path,
 * after writing the given plugins/EvmeTor files; then runs console lines and reads what they print.
 */
final class TestServer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StubServer server;
    private int read;
    final Path dataFolder;

    /** @param files file name, content, file name, content... written before the plug-in starts */
    TestServer(Path folder, String... files) throws Exception {
        dataFolder = folder.resolve("plugins").resolve("EvmeTor");
        Files.createDirectories(dataFolder);
        // i + 1 < length skips a last name that has no content after it.
        for (int i = 0; i + 1 < files.length; i += 2) {
            Files.writeString(dataFolder.resolve(files[i]), files[i + 1]);
        }
        // Auto-flush in UTF-8 keeps "§" intact and makes each line readable as soon as it prints.
        server = new StubServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        // Start-up output is dropped, so the first run returns only its own lines.
        take();
    }

    /** Runs each line in turn, then lets the given number of ticks pass. */
    String run(long ticks, String... lines) {
        for (String line : lines) server.handle(line);
        // Ticks pass only after all lines, so the lines of one call land in the same tick.
        server.tick(ticks);
        return take();
    }

    /** What was printed since the last call. */
    String take() {
        String all = bytes.toString(StandardCharsets.UTF_8);
        // read is a character offset into everything printed so far.
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    void write(String file, String content) throws IOException {
        Files.writeString(dataFolder.resolve(file), content);
    }
}
