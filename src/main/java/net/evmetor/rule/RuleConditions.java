/*
 * Decides whether a player may use a rule by checking the player's permission, then the world
 * blacklist, then the whitelist, and then, in the two-argument form, the argument count. The
 * cooldown is only stored and exposed here, and no check uses it. A null argument-condition object
 * is replaced with one that sets no limits.
 */
package net.evmetor.rule;

import java.util.Set;

import org.bukkit.entity.Player;

public final class RuleConditions {

    private final String permission;
    private final long cooldownMs;
    private final Set<String> whitelistWorlds;
    private final Set<String> blacklistWorlds;
    private final ArgumentConditions argumentConditions;

    public RuleConditions(String permission,
                          long cooldownMs,
                          Set<String> whitelistWorlds,
                          Set<String> blacklistWorlds,
                          ArgumentConditions argumentConditions) {
        this.permission = permission;
        this.cooldownMs = cooldownMs;
        this.whitelistWorlds = whitelistWorlds;
        this.blacklistWorlds = blacklistWorlds;
        // Replacing null here means passes(player, argCount) can always call argumentConditions
        // without a null check.
        this.argumentConditions = argumentConditions != null ? argumentConditions : ArgumentConditions.none();
    }

    /**
     * Constructor without argument conditions.
     */
    public RuleConditions(String permission,
                          long cooldownMs,
                          Set<String> whitelistWorlds,
                          Set<String> blacklistWorlds) {
        this(permission, cooldownMs, whitelistWorlds, blacklistWorlds, ArgumentConditions.none());
    }

    public boolean passes(Player player) {
        if (player == null) {
            return false;
        }

        // A null or empty permission means no permission is required.
        if (permission != null && !permission.isEmpty()) {
            if (!player.hasPermission(permission)) {
                return false;
            }
        }

        String world = player.getWorld().getName();

        // The blacklist is checked before the whitelist, so a world listed in both is rejected.
        if (blacklistWorlds != null && blacklistWorlds.contains(world)) {
            return false;
        }

        // A null or empty whitelist allows every world that is not blacklisted.
        if (whitelistWorlds != null && !whitelistWorlds.isEmpty()) {
            if (!whitelistWorlds.contains(world)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks all conditions including argument count.
     *
     * @param player   The player executing the command
     * @param argCount The number of arguments in the command
     * @return true if all conditions are satisfied
     */
    public boolean passes(Player player, int argCount) {
        // The argument count is checked only after the player checks succeed. For example, with
        // ArgumentConditions.exact(2), a count of 3 fails even for a permitted player in an
        // allowed world.
        if (!passes(player)) {
            return false;
        }
        return argumentConditions.passes(argCount);
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public ArgumentConditions getArgumentConditions() {
        return argumentConditions;
    }
}
