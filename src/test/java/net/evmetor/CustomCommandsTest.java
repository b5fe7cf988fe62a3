/*
 * Checks commands defined in custom_cmds.yml: their actions and placeholders, the permission,
 * player-only, cooldown and usage replies, their own conditions, registration by priority, and
 * replacement on reload. Unlike config.yml rules, a custom command's first actions show in the
 * same run that types it, so zero-tick runs suffice.
 */
package net.evmetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomCommandsTest {

    private static final String PREFIX = "§8[§aEvmeTor§8] ";

    @TempDir
    Path folder;

    private TestServer start(String customCommands) throws Exception {
        TestServer server = new TestServer(folder, "custom_cmds.yml", customCommands);
        server.run(0, "join Steve");
        return server;
    }

    @Test
    void aCustomCommandRunsItsActions() throws Exception {
        TestServer server = start("""
                commands:
                  greet:
                    aliases: [hi]
                    group-delay: 5t
                    actions:
                      - message: "&a{player} greets {arg1} ({arg0}, {argcount})"
                      - sound: ui_button_click
                """);
        // The alias hi runs greet; with arguments joined by default, {arg1} gives "Bob Ann" and
        // {argcount} 1, while {arg0} gives Bob.
        String out = server.run(0, "Steve: /hi Bob Ann");
        assertTrue(out.contains("[Steve] chat: §aSteve greets Bob Ann (Bob, 1)"), out);
        // The group delay holds the sound back 5 ticks: absent after tick 4, present at tick 5.
        assertFalse(out.contains("sound:"), out);
        assertFalse(server.run(4).contains("sound:"));
        assertTrue(server.run(1).contains("[Steve] sound: UI_BUTTON_CLICK"));
    }

    @Test
    void permissionPlayerOnlyAndCooldownAnswerWithTheirMessages() throws Exception {
        TestServer server = start("""
                commands:
                  hello:
                    permission: demo.hello
                    player-only: true
                    cooldown-ms: 5000
                    cooldown-message: "{prefix} &cWait {time}, {player}."
                    actions:
                      - message: "hello {arg1}"
                  open:
                    actions:
                      - message: "opened"
                """);
        // A refusal is one line, the built-in text behind the plug-in prefix, and no action runs.
        assertEquals("[Steve] chat: " + PREFIX + "§cYou don't have permission.",
                server.run(0, "Steve: /hello Bob").trim());
        server.run(0, "perm Steve demo.hello");
        assertTrue(server.run(0, "Steve: /hello Bob").contains("[Steve] chat: hello Bob"));
        // The second call falls inside the 5000 ms cooldown; {time} rounds the time left up to
        // whole seconds, giving 5s.
        assertEquals("[Steve] chat: " + PREFIX + "§cWait 5s, Steve.", server.run(0, "Steve: /hello Bob").trim());

        // A line with no player name is the console's, and player-only refuses it.
        assertEquals("[console] " + PREFIX + "§cThis command can only be used in-game.",
                server.run(0, "hello Bob").trim());
        // open gives no error to the console, but its message action prints nothing there.
        assertEquals("", server.run(0, "open").trim(), "no actions for the console");
    }

    @Test
    void argumentBoundsGiveTheUsage() throws Exception {
        // pay keeps its words apart, so {arg1} and {arg2} differ, and accepts one or two; quiet
        // turns off the usage reply.
        TestServer server = start("""
                commands:
                  pay:
                    usage: "{prefix} &7Usage: /{command} <who> [amount]"
                    args: {min: 1, max: 2, join-to-one: false}
                    actions:
                      - message: "paid {arg2} to {arg1}"
                  quiet:
                    usage: "never shown"
                    args: {min: 1, usage-on-invalid: false}
                    actions:
                      - message: "quiet {arg1}"
                """);
        String usage = "[Steve] chat: " + PREFIX + "§7Usage: /pay <who> [amount]";
        // Too few and too many arguments both print the usage with {command} filled as pay.
        assertEquals(usage, server.run(0, "Steve: /pay").trim());
        assertEquals(usage, server.run(0, "Steve: /pay Bob 5 extra").trim());
        assertEquals("[Steve] chat: paid 5 to Bob", server.run(0, "Steve: /pay Bob 5").trim());
        // With usage-on-invalid false a missing argument is silent and no action runs.
        assertEquals("", server.run(0, "Steve: /quiet").trim());
    }

    @Test
    void theCommandsOwnConditionsDecide() throws Exception {
        TestServer server = start("""
                commands:
                  fly:
                    conditions:
                      gamemodes: [creative]
                    actions:
                      - message: "flying"
                """);
        // Steve starts outside creative, so the condition stops the actions without a reply.
        assertEquals("", server.run(0, "Steve: /fly").trim());
        server.run(0, "gamemode Steve creative");
        assertEquals("[Steve] chat: flying", server.run(0, "Steve: /fly").trim());
    }

    @Test
    void registrationFollowsPriorityAndReloadReplacesTheCommands() throws Exception {
        TestServer server = start("""
                commands:
                  low:
                    priority: 1
                    aliases: [both]
                    actions: [{message: low}]
                  high:
                    priority: 10
                    aliases: [both]
                    actions: [{message: high}]
                  hidden:
                    register-command: false
                    actions: [{message: hidden}]
                  off:
                    enabled: false
                    actions: [{message: off}]
                """);
        // low and high both claim the alias both and the higher priority takes it;
        // register-command false and enabled false leave their commands unregistered.
        assertEquals("[Steve] chat: high", server.run(0, "Steve: /both").trim());
        assertTrue(server.run(0, "Steve: /hidden").contains("Unknown command"));
        assertTrue(server.run(0, "Steve: /off").contains("Unknown command"));

        // Shop is declared as the owner of shop; after reload the custom command of that name
        // answers instead.
        server.run(0, "plugin Shop shop");
        server.write("custom_cmds.yml", """
                commands:
                  shop:
                    actions: [{message: custom shop}]
                """);
        assertTrue(server.run(0, "evmetor reload").contains("[console] " + PREFIX + "§7Reloaded in"));
        // Reload reads the rewritten file, and commands missing from it, with their aliases, are
        // unregistered.
        assertTrue(server.run(0, "Steve: /high").contains("Unknown command"), "dropped from the file");
        assertTrue(server.run(0, "Steve: /both").contains("Unknown command"));
        assertEquals("[Steve] chat: custom shop", server.run(0, "Steve: /shop").trim());
    }
}
