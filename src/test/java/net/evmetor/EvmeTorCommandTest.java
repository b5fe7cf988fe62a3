/*
 * Exercises the /evmetor command: its usage and unknown-subcommand replies, the paged and
 * searchable sound list, reload of messages.yml and config.yml, and how permissions gate
 * subcommands and their tab completion. Steve is an operator and Alex is not. chat keeps one
 * player's chat lines with the "[name] chat: " marker cut off, so whole replies can be compared.
 */
package net.evmetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Sound;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvmeTorCommandTest {

    private static final String PREFIX = "§8[§aEvmeTor§8] ";

    @TempDir
    Path folder;

    private TestServer start() throws Exception {
        TestServer server = new TestServer(folder);
        server.run(0, "join Steve", "op Steve", "join Alex");
        return server;
    }

    private static List<String> chat(String out, String player) {
        String mark = "[" + player + "] chat: ";
        return out.lines().filter(line -> line.startsWith(mark)).map(line -> line.substring(mark.length())).toList();
    }

    @Test
    void usageAndUnknownSubcommand() throws Exception {
        TestServer server = start();
        // Bare /evmetor prints the usage and an unknown word a single error, even for Alex.
        assertEquals(List.of(PREFIX + "§7Usage: §f/evmetor <reload|sounds|help>"),
                chat(server.run(0, "Alex: /evmetor"), "Alex"));
        assertEquals(List.of(PREFIX + "§cUnknown subcommand."), chat(server.run(0, "Alex: /evmetor x"), "Alex"));
    }

    @Test
    void soundsListsFiftyAPageWithTheNextPageLine() throws Exception {
        TestServer server = start();
        Sound[] sounds = Sound.values();
        List<String> first = chat(server.run(0, "Steve: /evmetor sounds"), "Steve");
        // Page 1 has a header, one more line, fifty entries from index 2 in the order of
        // Sound.values(), and a last line naming the next page.
        assertEquals(PREFIX + "§7Sounds §8• §fPage 1", first.get(0));
        assertEquals(2 + 50 + 1, first.size());
        assertEquals("§8 • §f" + sounds[0], first.get(2));
        assertEquals("§7Next page: §f/evmetor sounds 2", first.get(first.size() - 1));

        List<String> second = chat(server.run(0, "Steve: /evmetor sounds 2"), "Steve");
        // The size check expects every sound after the first fifty to fit on page 2.
        assertEquals(2 + (sounds.length - 50), second.size(), "the last page has no next-page line");
        assertEquals("§8 • §f" + sounds[50], second.get(2));
    }

    @Test
    void soundsSearchJoinsTheWordsAndSaysWhenNothingIsThere() throws Exception {
        TestServer server = start();
        List<String> found = chat(server.run(0, "Steve: /evmetor sounds entity player"), "Steve");
        // The search words are upper-cased and joined with underscores into one term shown at
        // index 2, and four sounds match it.
        assertEquals("§7Search: §fENTITY_PLAYER", found.get(2));
        List<String> entries = found.subList(3, found.size());
        assertEquals(4, entries.size());
        assertTrue(entries.stream().allMatch(line -> line.contains("ENTITY_PLAYER_")), entries.toString());

        // Four matches fill only page 1, so page 2 is empty, as is page 99 of the full list; a
        // term with no match gets its own reply.
        assertEquals(List.of(PREFIX + "§7No sounds on page 2."),
                chat(server.run(0, "Steve: /evmetor sounds 2 entity player"), "Steve"));
        assertEquals(List.of(PREFIX + "§7No sounds on page 99."), chat(server.run(0, "Steve: /evmetor sounds 99"), "Steve"));
        assertEquals(List.of(PREFIX + "§7No sounds found."), chat(server.run(0, "Steve: /evmetor sounds zzz"), "Steve"));
        // 0 is no positive page number, so it joins the search words and nothing matches.
        assertEquals(List.of(PREFIX + "§7No sounds found."), chat(server.run(0, "Steve: /evmetor sounds 0 player"), "Steve"),
                "a page that is no positive number is a search word");
    }

    @Test
    void reloadReadsTheFilesAgainAndReportsItsTime() throws Exception {
        TestServer server = start();
        server.run(0, "plugin Shop buy");
        // Both files change on disk before reload, so the first /buy still runs under the old
        // rules and only Shop's reply appears.
        server.write("messages.yml", "prefix: \"&9[Changed]\"\nreload-success: \"{prefix} took {ms}ms\"\n");
        server.write("config.yml", "plugins: {Shop: {commands: {buy: {actions: [{message: rule-ran}]}}}}\n");
        assertEquals(List.of("Shop ran /buy"), chat(server.run(1, "Steve: /buy"), "Steve"));

        List<String> reloaded = chat(server.run(0, "Steve: /evmetor reload"), "Steve");
        assertEquals(1, reloaded.size());
        // The new prefix is used and {ms} is filled with the elapsed milliseconds; help's header
        // shows the prefix too.
        assertTrue(reloaded.get(0).matches("§9\\[Changed] took \\d+ms"), reloaded.get(0));
        assertEquals("§9[Changed] §7Available Commands", chat(server.run(0, "Steve: /evmetor help"), "Steve").get(0));
        // The new rule runs a tick after the command.
        assertEquals(List.of("Shop ran /buy", "rule-ran"), chat(server.run(1, "Steve: /buy"), "Steve"));
    }

    @Test
    void permissionsGuardReloadSoundsAndTheirCompletion() throws Exception {
        TestServer server = start();
        String denied = PREFIX + "§cYou do not have permission.";
        assertEquals(List.of(denied), chat(server.run(0, "Alex: /evmetor reload"), "Alex"));
        assertEquals(List.of(denied), chat(server.run(0, "Alex: /evmetor sounds"), "Alex"));
        // Completion lists only subcommands the player may use, matches the typed start regardless
        // of case, and offers nothing after a complete subcommand.
        assertEquals("[Alex] tab: help", server.run(0, "tab Alex /evmetor ").trim());
        assertEquals("[Steve] tab: reload", server.run(0, "tab Steve /evmetor r").trim());
        assertEquals("[Steve] tab: reload, sounds, help", server.run(0, "tab Steve /evmetor ").trim());
        assertEquals("[Steve] tab:", server.run(0, "tab Steve /evmetor help ").trim());

        // Granting evmetor.sounds alone opens sounds to Alex, both in completion and in use.
        server.run(0, "perm Alex evmetor.sounds");
        assertEquals("[Alex] tab: sounds", server.run(0, "tab Alex /evmetor S").trim());
        assertEquals(PREFIX + "§7Sounds §8• §fPage 1", chat(server.run(0, "Alex: /evmetor sounds"), "Alex").get(0));
    }
}
