/*
 * Immutable settings for one custom command. The config loader builds it, and the registry and
 * executor only read it. The constructor normalizes its input: null strings become empty strings,
 * and the name and permission are trimmed. Negative cooldown and minimum argument values are
 * clamped to zero, null sets become empty read-only sets, and null conditions become
 * Conditions.none(). maxArgs is stored as given, so a negative value still means "no upper limit"
 * to the executor. actionSet may be null, and the executor treats that as a command with nothing
 * to run.
 */
package net.evmetor.command.custom;

import java.util.Collections;
import java.util.Set;

import net.evmetor.action.api.ActionSet;
import net.evmetor.conditions.Conditions;

public final class CustomCommand {
    private final String name;
    private final Set<String> aliases;
    private final String permission;
    private final String noPermissionMessage;

    private final boolean playerOnly;
    private final String consoleMessage;

    /**
     * Per-player wait between uses, in milliseconds. Zero turns the cooldown off, because the
     * executor checks it only when it is greater than zero.
     */
    private final long cooldownMs;
    private final String cooldownMessage;

    private final String usage;
    private final int minArgs;
    /**
     * A negative value means no upper bound. The loader defaults it to -1.
     */
    private final int maxArgs;
    /**
     * When true, the executor collapses all arguments into one space-joined argument, e.g.
     * ["a","b"] becomes ["a b"].
     */
    private final boolean joinArgs;
    private final boolean usageOnInvalid;

    /**
     * Null when the config entry lists no actions.
     */
    private final ActionSet actionSet;

    private final boolean tabCompleteEnabled;
    private final Set<String> tabCompleteSuggestions;
    private final boolean tabCompleteOnlinePlayers;

    /**
     * The registry sorts by this value in descending order, so a higher priority registers first
     * and keeps a contested name.
     */
    private final int priority;
    private final Conditions conditions;

    public CustomCommand(
            String name,
            Set<String> aliases,
            String permission,
            String noPermissionMessage,
            boolean playerOnly,
            String consoleMessage,
            long cooldownMs,
            String cooldownMessage,
            String usage,
            int minArgs,
            int maxArgs,
            boolean joinArgs,
            boolean usageOnInvalid,
            ActionSet actionSet,
            boolean tabCompleteEnabled,
            Set<String> tabCompleteSuggestions,
            boolean tabCompleteOnlinePlayers,
            int priority,
            Conditions conditions
    ) {
        this.name = (name == null) ? "" : name.trim();
        // unmodifiableSet returns a read-only view, not a copy, so later changes to the caller's
        // set would still show through. The loader passes a freshly built set.
        this.aliases = (aliases == null) ? Collections.emptySet() : Collections.unmodifiableSet(aliases);
        this.permission = (permission == null) ? "" : permission.trim();
        this.noPermissionMessage = (noPermissionMessage == null) ? "" : noPermissionMessage;

        this.playerOnly = playerOnly;
        this.consoleMessage = (consoleMessage == null) ? "" : consoleMessage;

        // For example, -500 becomes 0, which disables the cooldown.
        this.cooldownMs = Math.max(0L, cooldownMs);
        this.cooldownMessage = (cooldownMessage == null) ? "" : cooldownMessage;

        this.usage = (usage == null) ? "" : usage;
        this.minArgs = Math.max(0, minArgs);
        // Left unclamped so that -1 survives and the executor can read it as "unlimited".
        this.maxArgs = maxArgs;
        this.joinArgs = joinArgs;
        this.usageOnInvalid = usageOnInvalid;

        this.actionSet = actionSet;

        this.tabCompleteEnabled = tabCompleteEnabled;
        this.tabCompleteSuggestions =
                (tabCompleteSuggestions == null) ? Collections.emptySet() : Collections.unmodifiableSet(tabCompleteSuggestions);
        this.tabCompleteOnlinePlayers = tabCompleteOnlinePlayers;

        this.priority = priority;
        // Callers can call passes(...) on the result without a null check.
        this.conditions = (conditions == null) ? Conditions.none() : conditions;
    }

    public String getName() {
        return name;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public String getNoPermissionMessage() {
        return noPermissionMessage;
    }

    public boolean isPlayerOnly() {
        return playerOnly;
    }

    public String getConsoleMessage() {
        return consoleMessage;
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public String getCooldownMessage() {
        return cooldownMessage;
    }

    public String getUsage() {
        return usage;
    }

    public int getMinArgs() {
        return minArgs;
    }

    public int getMaxArgs() {
        return maxArgs;
    }

    public boolean isJoinArgs() {
        return joinArgs;
    }

    public boolean isUsageOnInvalid() {
        return usageOnInvalid;
    }

    public ActionSet getActionSet() {
        return actionSet;
    }

    public boolean isTabCompleteEnabled() {
        return tabCompleteEnabled;
    }

    public Set<String> getTabCompleteSuggestions() {
        return tabCompleteSuggestions;
    }

    public boolean isTabCompleteOnlinePlayers() {
        return tabCompleteOnlinePlayers;
    }

    public int getPriority() {
        return priority;
    }

    public Conditions getConditions() {
        return conditions;
    }
}
