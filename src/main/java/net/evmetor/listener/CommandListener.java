/*
 * Watches player commands, rewrites configured aliases into the event message, and filters each
 * command through the ignore list, a per-player duplicate window, owner lookup, plugin checks and
 * rule matching. When a rule matches and the cached run mode allows it for the event's cancelled
 * state, the rule runs one tick later through the scheduler. Per-player last-command records live
 * in a concurrent map. That map is pruned at random, about once per thousand commands that reach
 * the rule stage, or whenever cleanupOldStates is called directly.
 */
package net.evmetor.listener;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.EvmeTor;
import net.evmetor.resolver.ResolvedOwner;
import net.evmetor.rule.Rule;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class CommandListener implements Listener {

    private final EvmeTor plugin;
    /**
     * Per-player record of the last label and its time, read and written only by isDuplicate and
     * the cleanup methods.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>(128);

    /**
     * Starts as "always", and lastModeCheck starts at 0, so the first getActionMode call always
     * reads the config because now minus 0 exceeds the 30 second window.
     */
    private volatile String cachedActionMode = "always";
    private volatile long lastModeCheck = 0L;
    private static final long MODE_CACHE_MS = 30_000L;

    public CommandListener(EvmeTor plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancelled commands still arrive here because ignoreCancelled is false, which the "cancelled"
     * run mode depends on.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (plugin == null) return;

        Player player = event.getPlayer();
        if (player == null) return;

        String msg = event.getMessage();
        // Needs at least the slash plus one character, so a bare "/" is rejected.
        if (msg == null || msg.length() < 2 || msg.charAt(0) != '/') return;

        // For example, "/Spawn  home" gives raw "Spawn  home".
        String raw = msg.substring(1).trim();
        if (raw.isEmpty()) return;

        // Lowercased first token, e.g. "spawn" from the example above.
        String label = extractLabel(raw);
        if (label.isEmpty()) return;

        // Resolve alias
        String resolvedLabel = plugin.config().aliases().resolve(label);
        String resolvedMessage = msg;

        // label is already lowercase, so this only differs when the alias table maps the label to
        // another name.
        if (!resolvedLabel.equalsIgnoreCase(label)) {
            // Keeps everything after the first whitespace run as typed, e.g. alias sp to spawn
            // turns "sp home now" into "/spawn home now".
            String[] parts = raw.split("\\s+", 2);
            resolvedMessage = parts.length > 1
                    ? "/" + resolvedLabel + " " + parts[1]
                    : "/" + resolvedLabel;
            // Writes the rewritten command back into the event.
            event.setMessage(resolvedMessage);
            // raw is recomputed so that parseArgs below splits the rewritten text and not the
            // alias.
            raw = resolvedMessage.substring(1).trim();
            DebugLogger.debug("Alias resolved from {0} to {1}", label, resolvedLabel);
        }

        // Check ignored commands (with resolved label)
        if (plugin.config().isIgnored(resolvedLabel)) return;

        // Duplicate prevention
        if (isDuplicate(player, resolvedLabel)) return;

        // Owner resolution
        ResolvedOwner owner = plugin.resolver().resolve(resolvedLabel);
        // A null pluginName means no owning plugin was found, and handling stops there.
        if (owner == null) return;

        String ownerPlugin = owner.getPluginName();
        if (ownerPlugin == null) return;

        // Plugin allowlist check - owner plugin se check karo
        if (plugin.config().isPluginIgnored(ownerPlugin)) return;
        // This check is given the full command text, not just the label.
        if (!plugin.config().shouldProcessCommand(ownerPlugin, resolvedMessage)) return;

        // Rule matching - resolved labels ka use karo
        Rule rule = plugin.config().findRule(ownerPlugin, resolvedLabel, resolvedMessage);
        if (rule == null) return;

        String actionMode = getActionMode();
        // For example, mode "success" with a cancelled event stops here, and so does mode
        // "cancelled" with an event that was not cancelled.
        if (!shouldRunActions(actionMode, event.isCancelled())) return;

        String[] args = parseArgs(raw);
        String fullCommand = resolvedMessage;

        // resolvedMessage is reassigned above, so the lambda captures the effectively final copy
        // fullCommand instead. Any Throwable from the rule is logged so that it does not escape
        // the scheduled task.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                rule.execute(plugin, player, ownerPlugin, resolvedLabel, fullCommand, args);
            } catch (Throwable t) {
                DebugLogger.error("Rule execution failed for command {0}", t, resolvedLabel);
            }
        }, 1L);

        // Cleanup old states periodically
        cleanupOldStatesIfNeeded();
    }

    /**
     * Drops the label and splits the remainder on whitespace, so "spawn home now" gives ["home",
     * "now"] and "spawn" alone gives an empty array; raw is already trimmed, so no leading empty
     * token appears.
     */
    private String[] parseArgs(String raw) {
        if (raw == null || raw.isEmpty()) return new String[0];
        String[] parts = raw.split("\\s+", 2);
        if (parts.length < 2) return new String[0];
        return parts[1].split("\\s+");
    }

    /**
     * Reports a duplicate only for the same label, ignoring case, within 50 ms of the stored time,
     * and a duplicate leaves the stored time unchanged. Example: "spawn" at 1000 is stored,
     * "spawn" at 1030 is a duplicate, and "spawn" at 1060 is 60 ms after 1000, so it is accepted
     * and stored.
     */
    private boolean isDuplicate(Player player, String label) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        State state = states.get(id);
        if (state == null) {
            states.put(id, new State(label, now));
            return false;
        }

        if (state.lastCommand.equalsIgnoreCase(label) && (now - state.lastTime) < 50) {
            return true;
        }

        state.lastCommand = label;
        state.lastTime = now;
        return false;
    }

    private void cleanupOldStatesIfNeeded() {
        // Runs the full scan with probability 0.001 per call instead of on a timer.
        if (Math.random() < 0.001) {
            cleanupOldStates();
        }
    }

    /**
     * Removes records whose last command is more than 60 seconds old; the iterator of a
     * ConcurrentHashMap entry set supports remove while other threads update the map.
     */
    public void cleanupOldStates() {
        long threshold = System.currentTimeMillis() - 60_000L;
        int removed = 0;
        Iterator<Map.Entry<UUID, State>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().lastTime < threshold) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            DebugLogger.debug("Removed {0} expired duplicate command states", removed);
        }
    }

    private String extractLabel(String raw) {
        int space = raw.indexOf(' ');
        // Splits only at the first space character, unlike parseArgs, which splits on any
        // whitespace.
        return (space == -1 ? raw : raw.substring(0, space)).toLowerCase();
    }

    /**
     * Reads the setting at most once per 30 seconds, so a config change can take up to that long
     * to take effect here.
     */
    private String getActionMode() {
        long now = System.currentTimeMillis();
        if (now - lastModeCheck > MODE_CACHE_MS) {
            cachedActionMode = plugin.getConfig().getString("settings.run-actions-on", "always");
            lastModeCheck = now;
        }
        return cachedActionMode;
    }

    /**
     * Mode is matched ignoring case: "success" runs only uncancelled commands, "cancelled" runs
     * only cancelled ones, and null or any other value runs always.
     */
    private boolean shouldRunActions(String mode, boolean cancelled) {
        if (mode == null) return true;
        return switch (mode.toLowerCase()) {
            case "success" -> !cancelled;
            case "cancelled" -> cancelled;
            default -> true;
        };
    }

    /**
     * Mutable record that isDuplicate updates in place instead of replacing.
     */
    private static final class State {
        String lastCommand;
        long lastTime;

        State(String cmd, long time) {
            this.lastCommand = cmd;
            this.lastTime = time;
        }
    }
}
