/*
 * Drives the config.yml rules through a TestServer. Each test writes a config, joins Steve and
 * declares plugins with the commands they own ("plugin <name> <commands...>"). It then types
 * commands as players and checks the text the server prints over a given number of ticks. The
 * tests cover which rule a command gets, owner lookup through namespaces and aliases, the lists
 * that switch rules off, the cancelled state, action timing, templates, placeholders, conditions,
 * cooldowns and the repeat filter. A rule's first action shows one tick after its command, so most
 * checks run at least one tick.
 */
package net.evmetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandRulesTest {

    @TempDir
    Path folder;

    /**
     * Each call writes config.yml into the shared temporary folder and builds a new server, so a
     * test can call it again to restart with another config.
     */
    private TestServer start(String config) throws Exception {
        TestServer server = new TestServer(folder, "config.yml", config);
        server.run(0, "join Steve");
        return server;
    }

    /** Types the command a little over 50 ms after the last, so it is no repeat, and runs one tick. */
    private static String type(TestServer server, String line) throws InterruptedException {
        Thread.sleep(60);
        // One tick is enough for the first action; later ones need more ticks.
        return server.run(1, line);
    }

    private static int count(String out, String text) {
        // Splitting with limit -1 keeps trailing empty parts, so a match at the very end still
        // counts: "x sold y sold" split on "sold" gives three parts, hence 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void aPlayersCommandGivesThePlayerTheRulesActions() throws Exception {
        TestServer server = start("""
                plugins:
                  Shop:
                    commands:
                      buy:
                        conditions:
                          permission: shop.vip
                        actions:
                          - message: "&aThanks {player}, you bought {arg1} via {plugin}"
                          - sound: {name: entity.player.levelup, volume: 0.5, pitch: 2}
                          - delay: 1s
                          - title: {title: "&6Purchase", subtitle: "{fullcommand}"}
                """);
        // Steve gets shop.vip and Alex does not, so only Steve passes the rule's permission
        // condition; Shop is declared as the owner of buy.
        server.run(0, "join Alex", "perm Steve shop.vip", "plugin Shop buy");

        // One tick in, Shop itself runs the command, and the message and sound, with no delay
        // between them, arrive together with {player}, {arg1} and {plugin} filled and & colours
        // turned to §.
        String now = server.run(1, "Steve: /buy 3");
        assertTrue(now.contains("[Steve] chat: Shop ran /buy 3"), now);
        assertTrue(now.contains("[Steve] chat: §aThanks Steve, you bought 3 via Shop"), now);
        // The sound name is matched regardless of case and dots, and pitch 2 prints as 2.0.
        assertTrue(now.contains("[Steve] sound: ENTITY_PLAYER_LEVELUP volume=0.5 pitch=2.0"), now);
        assertFalse(now.contains("title:"), now);
        // The 1s delay is 20 ticks after tick 1: after 1 + 19 ticks there is still no title, and
        // the next tick, 21, shows it with {fullcommand} as "/buy 3".
        assertFalse(server.run(19).contains("title:"));
        assertTrue(server.run(1).contains("[Steve] title: §6Purchase | subtitle: /buy 3"));

        // Without the permission the command still reaches Shop but none of the rule's actions
        // run; 25 ticks covers the time the delayed title would need.
        String denied = server.run(25, "Alex: /buy 3");
        assertTrue(denied.contains("[Alex] chat: Shop ran /buy 3"), denied);
        assertFalse(denied.contains("Thanks") || denied.contains("sound:") || denied.contains("title:"), denied);
    }

    @Test
    void ruleLookupOrderPatternsAndDefaults() throws Exception {
        TestServer server = start("""
                plugin-aliases:
                  ess: Essentials
                global:
                  default:
                    actions: [{message: global-default}]
                plugins:
                  Shop:
                    default:
                      actions: [{message: shop-default}]
                    command-groups:
                      homes:
                        commands: [home, delhome]
                        actions: [{message: group-rule}]
                    command-patterns:
                      "sell*":
                        actions: [{message: sell-pattern}]
                      "warp*,tp*":
                        actions: [{message: travel-pattern}]
                    commands:
                      "buy gold":
                        actions: [{message: full-command}]
                      buy:
                        actions: [{message: label-exact}]
                      "*id":
                        actions: [{message: label-wildcard}]
                      "home, sethome":
                        actions: [{message: inline-list}]
                  ess:
                    commands:
                      spawn:
                        actions: [{message: aliased-plugin}]
                """);
        // Shop owns every command tried below except spawn, owned by Essentials, and other, owned
        // by Other; nothing owns /nothing.
        server.run(0, "plugin Shop buy bid home sethome delhome sellall warp tpa open", "plugin Essentials spawn",
                "plugin Other other");

        // "buy gold" matches the whole typed line and wins over the plain label buy, which takes
        // /buy 3; "*id" is a wildcard that /bid matches.
        assertTrue(type(server, "Steve: /buy gold").contains("chat: full-command"));
        assertTrue(type(server, "Steve: /buy 3").contains("chat: label-exact"));
        assertTrue(type(server, "Steve: /bid").contains("chat: label-wildcard"));
        // home is both in the inline list "home, sethome" and in the homes group, and the commands
        // entry wins; delhome is only in the group.
        assertTrue(type(server, "Steve: /home").contains("chat: inline-list"), "commands beat groups");
        assertTrue(type(server, "Steve: /sethome").contains("chat: inline-list"));
        assertTrue(type(server, "Steve: /delhome").contains("chat: group-rule"));
        // These commands have no commands or group entry, so patterns apply; one pattern key may
        // hold several comma-separated wildcards, so /tpa matches "tp*".
        assertTrue(type(server, "Steve: /sellall").contains("chat: sell-pattern"));
        assertTrue(type(server, "Steve: /warp").contains("chat: travel-pattern"));
        assertTrue(type(server, "Steve: /tpa Alex").contains("chat: travel-pattern"));
        // /open matches no entry of Shop, so Shop's default runs; /spawn belongs to Essentials,
        // whose rules sit under the alias ess from plugin-aliases.
        assertTrue(type(server, "Steve: /open").contains("chat: shop-default"));
        assertTrue(type(server, "Steve: /spawn").contains("chat: aliased-plugin"));
        // Other has no section, so the global default applies; an unowned command gets the
        // server's unknown-command text and no default at all.
        assertTrue(type(server, "Steve: /other").contains("chat: global-default"));
        String unknown = type(server, "Steve: /nothing");
        assertTrue(unknown.contains("Unknown command") && !unknown.contains("default"), unknown);
    }

    @Test
    void theNamespaceNamesTheOwnerWhenCheckedFirst() throws Exception {
        // Both runs type /market:buy, whose namespace names market, a plugin that is never
        // declared, while the label buy is owned by Shop.
        String config = """
                settings:
                  check-namespaced-first: %s
                plugins:
                  market:
                    default:
                      actions: [{message: market-rule}]
                  Shop:
                    default:
                      actions: [{message: shop-rule}]
                """;
        TestServer server = start(config.formatted("true"));
        server.run(0, "plugin Shop buy");
        // With check-namespaced-first on, the namespace alone picks market's rules.
        assertTrue(type(server, "Steve: /market:buy").contains("chat: market-rule"));

        // With it off, the owner comes from the label, so Shop's rule runs.
        server = start(config.formatted("false"));
        server.run(0, "plugin Shop buy");
        assertTrue(type(server, "Steve: /market:buy").contains("chat: shop-rule"));
    }

    @Test
    void aliasesRewriteTheCommandAndTheTargetsRuleApplies() throws Exception {
        // Two files are needed, so the server is built here instead of through start: config.yml
        // maps shopnow to buy, and custom_cmds.yml maps /quick to /buy with slashes.
        TestServer server = new TestServer(folder, "config.yml", """
                command-aliases:
                  shopnow: buy
                plugins:
                  Shop:
                    commands:
                      buy:
                        actions: [{message: "bought {arg1} with /{command}"}]
                """, "custom_cmds.yml", """
                command-aliases:
                  /quick: /buy
                """);
        server.run(0, "join Steve", "plugin Shop buy");

        // The alias is rewritten before Shop sees the command and before the rule is chosen, so
        // Shop runs /buy 3 and {command} gives buy while the arguments stay.
        String out = type(server, "Steve: /shopnow 3");
        assertTrue(out.contains("[Steve] chat: Shop ran /buy 3"), out);
        assertTrue(out.contains("[Steve] chat: bought 3 with /buy"), out);
        // Typed in capitals, /QUICK still matches the lower-case alias.
        out = type(server, "Steve: /QUICK 4");
        assertTrue(out.contains("[Steve] chat: Shop ran /buy 4"), out);
        assertTrue(out.contains("[Steve] chat: bought 4 with /buy"), out);
    }

    @Test
    void whitelistBlacklistAndIgnoreLists() throws Exception {
        // Shop lists buy on both its whitelist and blacklist; balance is ignored by name and Mute
        // as a whole plugin; Off is switched off by enabled: false.
        TestServer server = start("""
                settings:
                  ignore-commands: [balance]
                  ignored-plugins: [Mute]
                plugins:
                  Shop:
                    whitelist-commands: [buy]
                    blacklist-commands: [buy]
                    default:
                      actions: [{message: shop-rule}]
                  Bank:
                    blacklist-commands: [withdraw]
                    default:
                      actions: [{message: bank-rule}]
                  Mute:
                    default:
                      actions: [{message: mute-rule}]
                  Off:
                    enabled: false
                    default:
                      actions: [{message: off-rule}]
                """);
        server.run(0, "plugin Shop buy sell", "plugin Bank withdraw deposit balance", "plugin Mute mute",
                "plugin Off off");

        assertTrue(type(server, "Steve: /buy").contains("chat: shop-rule"), "the whitelist wins over the blacklist");
        // Only whitelisted commands of Shop get its rule, so /sell gets nothing.
        assertFalse(type(server, "Steve: /sell").contains("shop-rule"));
        // The lower-case namespace shop still reaches the Shop plugin's buy.
        assertTrue(type(server, "Steve: /shop:buy").contains("chat: Shop ran"));
        // Bank has only a blacklist, so commands other than withdraw get its rule, and balance is
        // held back by the global ignore list.
        assertTrue(type(server, "Steve: /deposit").contains("chat: bank-rule"));
        assertFalse(type(server, "Steve: /withdraw").contains("bank-rule"));
        assertFalse(type(server, "Steve: /balance").contains("bank-rule"));
        // Mute's rule is dropped through ignored-plugins and Off's through its enabled flag,
        // though both plugins still own their commands.
        assertFalse(type(server, "Steve: /mute").contains("mute-rule"));
        assertFalse(type(server, "Steve: /off").contains("off-rule"));
    }

    @Test
    void runActionsOnFollowsTheCancelledState() throws Exception {
        // Expected per mode: always runs the rule for both commands, success only for /buy,
        // cancelled only for /deny.
        for (String mode : new String[] {"always", "success", "cancelled"}) {
            TestServer server = start("""
                    settings:
                      run-actions-on: %s
                    plugins:
                      Shop:
                        default:
                          actions: [{message: rule-ran}]
                    """.formatted(mode));
            server.run(0, "plugin Shop buy deny");
            // LOWEST priority runs before other handlers of the event, so later ones see /deny
            // already cancelled while /buy stays uncancelled.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.LOWEST)
                public void deny(PlayerCommandPreprocessEvent event) {
                    event.setCancelled(event.getMessage().startsWith("/deny"));
                }
            }, () -> "Guard");

            boolean onSuccess = type(server, "Steve: /buy").contains("rule-ran");
            String cancelled = type(server, "Steve: /deny");
            // A cancelled command never reaches Shop, whatever the mode.
            assertFalse(cancelled.contains("Shop ran"), cancelled);
            assertEquals(!mode.equals("cancelled"), onSuccess, mode);
            assertEquals(!mode.equals("success"), cancelled.contains("rule-ran"), mode);
        }
    }

    @Test
    void delaysAndTheGroupDelayMakeOneTimeline() throws Exception {
        // The rule puts 10 ticks between actions, and each delay entry sets its own gap instead of
        // that.
        TestServer server = start("""
                plugins:
                  Shop:
                    commands:
                      buy:
                        group-delay: 10t
                        actions:
                          - message: first
                          - message: second
                          - delay: 1s
                          - message: third
                          - message: fourth
                          - delay: 100ms
                          - message: fifth
                """);
        server.run(0, "plugin Shop buy");
        String[] expected = {"first", "second", "third", "fourth", "fifth"};
        // Gaps in ticks: one tick after the command, the 10-tick group delay, 1s as 20, the group
        // delay again, and 100ms as 2, giving ticks 1, 11, 31, 41 and 43.
        long[] ticks = {1, 10, 20, 10, 2};
        server.run(0, "Steve: /buy");
        for (int i = 0; i < expected.length; i++) {
            // Each message must be absent one tick before its time and appear exactly at it, with
            // no other output.
            assertEquals("", server.run(ticks[i] - 1).trim(), "before " + expected[i]);
            assertEquals("[Steve] chat: " + expected[i], server.run(1).trim());
        }
    }

    @Test
    void templatesExpandInPlaceAndPlaceholdersFill() throws Exception {
        // A template entry is replaced by the template's actions where it stands; its name matches
        // regardless of case, and an unknown one is passed over while the chain goes on.
        TestServer server = start("""
                action-templates:
                  welcome:
                    - message: "hi {player}"
                    - actionbar: "{args}"
                    - particle: {type: flame, count: 3}
                plugins:
                  Shop:
                    commands:
                      buy:
                        actions:
                          - message: before
                          - template: WELCOME
                          - template: missing
                          - command: {player: ["/shop:sell {arg1}"], console: ["say {player}"]}
                      ten:
                        actions: [{message: "{arg10} {arg1} of {argcount}"}]
                """);
        // Minecraft is declared as the owner of say so the console command reaches a plugin.
        server.run(0, "plugin Shop buy sell ten", "plugin Minecraft say");
        // Two-digit argument placeholders work: {arg10} is j and {argcount} is 10.
        assertTrue(type(server, "Steve: /ten a b c d e f g h i j").contains("chat: j a of 10"));
        // {args} joins all arguments as "2 gold"; the player command runs /shop:sell 2 as Steve,
        // Shop sees /sell 2, and the console runs say Steve.
        String out = type(server, "Steve: /buy 2 gold");
        String[] order = {"chat: before", "chat: hi Steve", "actionbar: 2 gold", "particle: FLAME count=3",
                "[Steve] chat: Shop ran /sell 2", "[console] Minecraft ran /say Steve"};
        // Each part must be found at or after the previous one, so the actions came out in the
        // rule's order.
        int at = 0;
        for (String part : order) {
            int next = out.indexOf(part, at);
            assertTrue(next >= at, part + " in order in " + out);
            at = next;
        }
    }

    @Test
    void conditionsPassAndFail() throws Exception {
        TestServer server = start("""
                plugins:
                  Shop:
                    commands:
                      notbanned: {conditions: {permission: "!shop.banned"}, actions: [{message: ok-notbanned}]}
                      any: {conditions: {any-permissions: [a.one, a.two]}, actions: [{message: ok-any}]}
                      all: {conditions: {all-permissions: [a.one, a.two]}, actions: [{message: ok-all}]}
                      world: {conditions: {worlds: {whitelist: [World, nether], blacklist: [nether]}}, actions: [{message: ok-world}]}
                      range: {conditions: {min-args: 1, max-args: 2}, actions: [{message: ok-range}]}
                      exact: {conditions: {exact-args: 1}, actions: [{message: ok-exact}]}
                      never: {conditions: {chance: 0}, actions: [{message: ok-never}]}
                      mode: {conditions: {gamemodes: [creative, bogus]}, actions: [{message: ok-mode}]}
                      hand: {conditions: {item-in-hand: diamond}, actions: [{message: ok-hand}]}
                      inv: {conditions: {inventory-contains: compass}, actions: [{message: ok-inv}]}
                      vip:
                        actions:
                          - message: ok-vip-always
                          - message: ok-vip-only
                            conditions: {permission: shop.vip}
                """);
        // Steve starts with no permissions and fails the game-mode, hand and inventory checks;
        // each later step grants, moves or equips him, and later checks see every earlier change.
        server.run(0, "plugin Shop notbanned any all world range exact never mode hand inv vip");

        // A leading ! inverts a permission, so /notbanned passes until shop.banned is granted.
        assertTrue(type(server, "Steve: /notbanned").contains("ok-notbanned"));
        // any-permissions needs one listed node and all-permissions every one: a.two alone passes
        // /any but not /all.
        assertFalse(type(server, "Steve: /any").contains("ok-any"));
        server.run(0, "perm Steve a.two");
        assertTrue(type(server, "Steve: /any").contains("ok-any"));
        assertFalse(type(server, "Steve: /all").contains("ok-all"));
        server.run(0, "perm Steve a.one", "perm Steve shop.banned");
        assertTrue(type(server, "Steve: /all").contains("ok-all"));
        assertFalse(type(server, "Steve: /notbanned").contains("ok-notbanned"));

        // World is on the whitelist; nether is on both lists and fails, so the blacklist wins; end
        // is on neither and fails the whitelist.
        assertTrue(type(server, "Steve: /world").contains("ok-world"));
        server.run(0, "world Steve nether");
        assertFalse(type(server, "Steve: /world").contains("ok-world"), "the blacklist wins");
        server.run(0, "world Steve end");
        assertFalse(type(server, "Steve: /world").contains("ok-world"));

        // 0 and 3 arguments fail the 1 to 2 range and 2 passes; exact-args 1 rejects two, and
        // chance 0 never passes.
        assertFalse(type(server, "Steve: /range").contains("ok-range"));
        assertTrue(type(server, "Steve: /range a b").contains("ok-range"));
        assertFalse(type(server, "Steve: /range a b c").contains("ok-range"));
        assertTrue(type(server, "Steve: /exact a").contains("ok-exact"));
        assertFalse(type(server, "Steve: /exact a b").contains("ok-exact"));
        assertFalse(type(server, "Steve: /never").contains("ok-never"));

        // The unknown name bogus in the list does not keep creative from matching.
        assertFalse(type(server, "Steve: /mode").contains("ok-mode"));
        server.run(0, "gamemode Steve creative");
        assertTrue(type(server, "Steve: /mode").contains("ok-mode"));
        assertFalse(type(server, "Steve: /hand").contains("ok-hand"));
        server.run(0, "hand Steve diamond");
        assertTrue(type(server, "Steve: /hand").contains("ok-hand"));
        assertFalse(type(server, "Steve: /inv").contains("ok-inv"));
        server.run(0, "give Steve compass");
        assertTrue(type(server, "Steve: /inv").contains("ok-inv"));

        // A condition on one action skips only that action; the rest of the chain still runs.
        String vip = type(server, "Steve: /vip");
        assertTrue(vip.contains("ok-vip-always") && !vip.contains("ok-vip-only"), vip);
        server.run(0, "perm Steve shop.vip");
        assertTrue(type(server, "Steve: /vip").contains("ok-vip-only"));
    }

    @Test
    void cooldownAndRepeatsHoldBackTheActions() throws Exception {
        TestServer server = start("""
                plugins:
                  Shop:
                    commands:
                      buy: {conditions: {cooldown-ms: 1000}, actions: [{message: bought}]}
                      sell: {actions: [{message: sold}]}
                """);
        server.run(0, "join Alex", "plugin Shop buy sell");

        // Both lines run with no pause between them, so the second is dropped as a repeat, leaving
        // one "sold".
        assertEquals(1, count(server.run(1, "Steve: /sell", "Steve: /sell"), "chat: sold"), "a repeat within 50 ms");
        assertTrue(type(server, "Steve: /buy").contains("chat: bought"));
        // Sixty ms after the first /buy Steve is still on cooldown, but Alex has his own.
        assertFalse(type(server, "Steve: /buy").contains("chat: bought"));
        assertTrue(type(server, "Alex: /buy").contains("[Alex] chat: bought"), "the cooldown is per player");
        // 1000 ms plus type's 60 ms pass the cooldown, so Steve's /buy runs again.
        Thread.sleep(1000);
        assertTrue(type(server, "Steve: /buy").contains("chat: bought"));
    }
}
