/*
 * Runs the plugin's main command and its tab completion. The first argument picks a subcommand:
 * reload, sounds or help. The sounds subcommand pages through the Sound enum, with an optional
 * search, 50 entries per page. All player-facing text comes from MessageManager keys, with
 * placeholder and value pairs. Every path returns true, so Bukkit never adds its own usage
 * message.
 */
package net.evmetor.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evmetor.EvmeTor;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.MessageManager;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class EvmeTorCommand implements CommandExecutor, TabCompleter {

    private final EvmeTor plugin;

    /**
     * This order is the order in which tab completion lists the subcommands.
     */
    private static final List<String> SUBS = Arrays.asList("reload", "sounds", "help");

    public EvmeTorCommand(EvmeTor plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The method returns true even here, so Bukkit prints no usage text.
        if (sender == null || plugin == null) return true;

        MessageManager msg = plugin.messages();
        if (msg == null) {
            // This text is hard-coded because no message manager is available to look up a key.
            sender.sendMessage("§cEvmeTor message system not initialized!");
            return true;
        }

        if (args == null || args.length == 0) {
            sender.sendMessage(msg.getMessage("usage"));
            return true;
        }

        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            if (!sender.hasPermission("evmetor.reload")) {
                sender.sendMessage(msg.getMessage("no-permission"));
                return true;
            }

            // The elapsed time covers the log call and plugin.reload(); a reload that takes 120 ms
            // shows as {ms} = 120.
            long start = System.currentTimeMillis();

            try {
                DebugLogger.info("Reload command executed by: {0}", sender.getName());
                plugin.reload();
                long took = System.currentTimeMillis() - start;
                sender.sendMessage(msg.getMessage("reload-success", "{ms}", String.valueOf(took)));
            } catch (Throwable ex) {
                sender.sendMessage(msg.getMessage("reload-failed"));
                plugin.getLogger().severe("Reload failed: " + ex.getMessage());
                DebugLogger.error("Reload command failed", ex);
                ex.printStackTrace();
            }

            return true;
        }

        if (sub.equals("sounds")) {
            if (!sender.hasPermission("evmetor.sounds")) {
                sender.sendMessage(msg.getMessage("no-permission"));
                return true;
            }

            // The page number is optional: only a positive integer in args[1] counts as a page.
            // For "sounds 2 block break" the page is 2 and the query is BLOCK_BREAK. For "sounds 0
            // note" the 0 is not a page, so the query is 0_NOTE.
            int page = 1;
            int argIndex = 1;

            if (args.length >= 2) {
                int parsed = parseInt(args[1]);
                if (parsed > 0) {
                    page = parsed;
                    argIndex = 2;
                }
            }

            // The remaining words are trimmed and joined with underscores; blank words are
            // skipped. The result is upper-cased so it can match the enum constant names as a
            // substring.
            String query = "";
            if (args.length > argIndex) {
                StringBuilder sb = new StringBuilder(32);
                for (int i = argIndex; i < args.length; i++) {
                    if (args[i] == null) continue;
                    String part = args[i].trim();
                    if (part.isEmpty()) continue;
                    if (sb.length() > 0) sb.append('_');
                    sb.append(part);
                }
                query = sb.toString().toUpperCase();
            }

            int perPage = 50;
            // On page 3, startIndex is 100 and endIndex is 150, so matches 100 to 149 are shown.
            int startIndex = (page - 1) * perPage;
            int endIndex = startIndex + perPage;

            int matched = 0;
            int shown = 0;

            // Entries are listed in the order of Sound.values().
            for (Sound s : Sound.values()) {
                String name;
                try {
                    name = s.name();
                } catch (Throwable ignored) {
                    name = String.valueOf(s);
                }

                if (!query.isEmpty() && !name.contains(query)) {
                    continue;
                }

                if (matched >= startIndex && matched < endIndex) {
                    // The header lines are sent only just before the first entry on the page, so
                    // an empty page gets no header.
                    if (shown == 0) {
                        sender.sendMessage(msg.getMessage("sounds-header", "{page}", String.valueOf(page)));
                        sender.sendMessage(msg.getMessage("sounds-showing"));
                        if (!query.isEmpty()) {
                            sender.sendMessage(msg.getMessage("sounds-search", "{query}", query));
                        }
                    }
                    sender.sendMessage(msg.getMessage("sounds-entry", "{sound}", name));
                    shown++;
                }

                matched++;
                // The scan stops one match past the end of the page, so matched is capped at
                // endIndex + 1 and is not the total number of matches.
                if (matched > endIndex) break;
            }

            // A count of zero means the query matched no sound at all.
            if (matched == 0) {
                sender.sendMessage(msg.getMessage("sounds-none-found"));
                return true;
            }

            // Some sounds match, but all of them fall before this page; for example, 30 matches
            // viewed on page 2.
            if (shown == 0) {
                sender.sendMessage(msg.getMessage("sounds-none-on-page", "{page}", String.valueOf(page)));
                return true;
            }

            // The next page is offered only when a match lies past this page. The query is
            // lower-cased and prefixed with a space so the message can append it after the page
            // number.
            if (matched > endIndex) {
                String nextQuery = query.isEmpty() ? "" : " " + query.toLowerCase();
                sender.sendMessage(msg.getMessage("sounds-next-page",
                        "{next}", String.valueOf(page + 1),
                        "{query}", nextQuery));
            }

            return true;
        }

        // Help requires no permission.
        if (sub.equals("help")) {
            sender.sendMessage(msg.getMessage("help-header"));
            sender.sendMessage(msg.getMessage("help-reload"));
            sender.sendMessage(msg.getMessage("help-sounds"));
            sender.sendMessage(msg.getMessage("help-help"));
            return true;
        }

        sender.sendMessage(msg.getMessage("unknown-subcommand"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix, and subcommands the sender lacks
        // permission for are left out. For any other argument count, an empty list is returned.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            List<String> result = new ArrayList<>(SUBS.size());

            for (String sub : SUBS) {
                if (!sub.startsWith(input)) continue;

                if (sub.equals("reload") && !sender.hasPermission("evmetor.reload")) continue;
                if (sub.equals("sounds") && !sender.hasPermission("evmetor.sounds")) continue;

                result.add(sub);
            }

            return result;
        }

        return new ArrayList<>(0);
    }

    /**
     * Non-numeric or out-of-range text gives -1, and so does null, which Integer.parseInt rejects.
     * The caller then treats the word as part of the query.
     */
    private int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
