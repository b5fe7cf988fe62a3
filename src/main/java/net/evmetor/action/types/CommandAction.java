/*
 * Runs configured command lines through Bukkit once the conditions pass. The player list runs as
 * the player, but only when one is present and online; the console list is dispatched as the
 * console sender whether or not there is a player. Each line gets its placeholders replaced and
 * one leading slash removed. A failing line is logged and does not stop the rest. The Builder
 * collects the commands, and the constructor freezes them into unmodifiable copies.
 */
package net.evmetor.action.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.conditions.Conditions;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Executes Bukkit commands either as the player or as the console.
 */
public final class CommandAction implements Action {

    private final List<String> playerCommands;
    private final List<String> consoleCommands;
    private final boolean enabled;
    private final Conditions conditions;

    private CommandAction(Builder builder) {
        // Copying means later changes to the builder's lists never reach a built action. A null
        // list, meaning no command was added, becomes an empty list.
        this.playerCommands = builder.playerCommands == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.playerCommands));
        this.consoleCommands = builder.consoleCommands == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.consoleCommands));
        // Disabled when both lists are empty, so an action with no commands never reports itself
        // as enabled.
        this.enabled = builder.enabled
                && (!this.playerCommands.isEmpty() || !this.consoleCommands.isEmpty());
        this.conditions = builder.conditions != null ? builder.conditions : Conditions.none();
    }

    @Override
    public void execute(ActionContext context) {
        if (context == null || !enabled) return;
        if (!conditions.passes(context)) return;

        Player player = context.getPlayer();

        // --- Player-as-sender commands ---
        if (!playerCommands.isEmpty() && player != null && player.isOnline()) {
            // Player commands are skipped without a log when there is no online player; console
            // commands below still run.
            for (String rawCmd : playerCommands) {
                String cmd = context.replacePlaceholders(rawCmd);
                // Placeholder replacement may yield null or an empty string, and such lines are
                // skipped.
                if (cmd == null || cmd.isEmpty()) continue;
                // Only one leading slash is removed: "/spawn" runs spawn, and "//wand" runs /wand.
                if (cmd.charAt(0) == '/') cmd = cmd.substring(1);
                // The catch keeps one failing command from aborting the later ones. Only the
                // command text is logged, not the throwable.
                try {
                    player.performCommand(cmd);
                    DebugLogger.debug("Player executed command: {0}", cmd);
                } catch (Throwable t) {
                    DebugLogger.warn("Player command failed: {0}", cmd);
                }
            }
        }

        // --- Console commands ---
        if (!consoleCommands.isEmpty()) {
            for (String rawCmd : consoleCommands) {
                String cmd = context.replacePlaceholders(rawCmd);
                if (cmd == null || cmd.isEmpty()) continue;
                if (cmd.charAt(0) == '/') cmd = cmd.substring(1);
                try {
                    // Runs with the console sender rather than the player, unlike performCommand
                    // above.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    DebugLogger.debug("Console executed command: {0}", cmd);
                } catch (Throwable t) {
                    DebugLogger.warn("Console command failed: {0}", cmd);
                }
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public long getDelayTicks() {
        return 0L;
    }

    @Override
    public String getType() {
        return "command";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for CommandAction.
     */
    public static final class Builder {
        private List<String> playerCommands;
        private List<String> consoleCommands;
        /**
         * Defaults to true, but the action still ends up disabled when no command was added.
         */
        private boolean enabled = true;
        private Conditions conditions;

        /**
         * Builders come only from CommandAction.builder().
         */
        private Builder() {}

        /**
         * Null or empty commands are ignored. The list is created on the first real command, so a
         * builder with no player commands leaves this field null.
         */
        public Builder addPlayerCommand(String command) {
            if (command == null || command.isEmpty()) return this;
            if (playerCommands == null) playerCommands = new ArrayList<>(2);
            playerCommands.add(command);
            return this;
        }

        public Builder addConsoleCommand(String command) {
            if (command == null || command.isEmpty()) return this;
            if (consoleCommands == null) consoleCommands = new ArrayList<>(2);
            consoleCommands.add(command);
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder conditions(Conditions conditions) {
            this.conditions = conditions;
            return this;
        }

        public CommandAction build() {
            return new CommandAction(this);
        }
    }
}
