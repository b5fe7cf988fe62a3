/*
 * Holds a fixed set of checks that decide whether something may run for the player in an
 * ActionContext. The Builder collects raw settings. The private constructor copies each collection
 * into an unmodifiable set, moves a leading "!" on the permission into a negation flag, and clamps
 * chance and cooldown. It also works out one has*Check flag per group, so passes() skips any group
 * that was never set. passes() runs the groups in a fixed order and stops at the first one that
 * fails. The shared NONE instance returns true without reading the context.
 */
package net.evmetor.conditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.evmetor.action.api.ActionContext;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Conditions {

    private final String permission;
    private final boolean negatePermission;
    private final Set<String> anyPermissions;
    private final Set<String> allPermissions;

    private final Set<String> worldWhitelist;
    private final Set<String> worldBlacklist;

    private final int minArgs;
    private final int maxArgs;
    private final int exactArgs;

    private final long cooldownMs;
    private final boolean requireOnline;

    private final double chance;

    private final Set<GameMode> gamemodes;
    private final Material handItem;
    private final Material inventoryContains;

    /**
     * Set once here so passes() never enters a check whose data is empty or at its default; each
     * flag mirrors the guard its check method needs.
     */
    private final boolean hasPermissionCheck;
    private final boolean hasWorldCheck;
    private final boolean hasArgsCheck;
    private final boolean hasGamemodeCheck;
    private final boolean hasItemCheck;
    private final boolean hasChanceCheck;

    /**
     * Built from an untouched Builder, so every has*Check flag is false. Callers compare against
     * it by identity, as passes() does.
     */
    private static final Conditions NONE = new Builder().build();

    private Conditions(Builder b) {

        // A leading "!" inverts the permission requirement
        String perm = b.permission;
        boolean negate = false;

        // For example "!admin.use" is stored as "admin.use" with negate true, so holding that node
        // fails the check. A bare "!" leaves an empty permission, which hasPermissionCheck
        // ignores.
        if (perm != null && perm.startsWith("!")) {
            negate = true;
            perm = perm.substring(1);
        }

        this.permission = perm;
        this.negatePermission = negate;

        // Each set is a fresh copy, so later calls on the same Builder do not change a Conditions
        // already built.
        this.anyPermissions = Collections.unmodifiableSet(
                new HashSet<>(b.anyPermissions));

        this.allPermissions = Collections.unmodifiableSet(
                new HashSet<>(b.allPermissions));

        this.worldWhitelist = Collections.unmodifiableSet(
                new HashSet<>(b.worldWhitelist));

        this.worldBlacklist = Collections.unmodifiableSet(
                new HashSet<>(b.worldBlacklist));

        this.minArgs = b.minArgs;
        this.maxArgs = b.maxArgs;
        this.exactArgs = b.exactArgs;

        // A negative cooldown is stored as 0.
        this.cooldownMs = Math.max(0, b.cooldownMs);
        this.requireOnline = b.requireOnline;

        this.chance = clampChance(b.chance);

        this.gamemodes = Collections.unmodifiableSet(
                new HashSet<>(b.gamemodes));

        this.handItem = b.handItem;
        this.inventoryContains = b.inventoryContains;

        this.hasPermissionCheck =
                (permission != null && !permission.isEmpty()) ||
                !anyPermissions.isEmpty() ||
                !allPermissions.isEmpty();

        this.hasWorldCheck =
                !worldWhitelist.isEmpty() ||
                !worldBlacklist.isEmpty();

        // Any bound of 0 or more turns the check on; the Builder defaults every bound to -1.
        this.hasArgsCheck =
                minArgs >= 0 ||
                maxArgs >= 0 ||
                exactArgs >= 0;

        this.hasGamemodeCheck = !gamemodes.isEmpty();

        this.hasItemCheck =
                handItem != null ||
                inventoryContains != null;

        // After clamping, only values below 1.0 cause a roll. A NaN chance makes this comparison
        // false, so no roll happens.
        this.hasChanceCheck = chance < 1.0;
    }

    public static Conditions none() {
        return NONE;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Apart from NONE, a null context or a context without a player always fails.
     */
    public boolean passes(ActionContext ctx) {

        if (this == NONE) return true;
        if (ctx == null) return false;

        Player player = ctx.getPlayer();
        if (player == null) return false;

        if (requireOnline && !ctx.isValid()) return false;

        // The roll comes before the fixed checks, so each call draws a new random number even when
        // a later check rejects.
        if (hasChanceCheck && !checkChance()) return false;

        if (hasPermissionCheck &&
                !checkPermission(ctx)) return false;

        if (hasWorldCheck &&
                !checkWorld(player)) return false;

        if (hasArgsCheck &&
                !checkArgs(ctx)) return false;

        if (hasGamemodeCheck &&
                !checkGamemode(player)) return false;

        if (hasItemCheck &&
                !checkItems(player)) return false;

        return true;
    }

    /**
     * Example: 1.5 becomes 1.0, -0.2 becomes 0.0, and 0.25 stays as it is.
     */
    private static double clampChance(double v) {
        if (v <= 0) return 0.0;
        if (v >= 1) return 1.0;
        return v;
    }

    private boolean checkChance() {
        // Math.random() returns a value in [0, 1). With 0.25 about a quarter of calls pass; with
        // 0.0 a call passes only on an exact 0.0 draw.
        return Math.random() <= chance;
    }

    private boolean checkPermission(ActionContext ctx) {

        if (permission != null && !permission.isEmpty()) {
            boolean has = ctx.hasPermission(permission);
            // Without negation the player must hold the node. With negation, holding it fails.
            if (negatePermission ? has : !has) return false;
        }

        if (!anyPermissions.isEmpty()) {
            if (!ctx.hasAnyPermission(
                    anyPermissions.toArray(new String[0]))) {
                return false;
            }
        }

        if (!allPermissions.isEmpty()) {
            if (!ctx.hasAllPermissions(
                    allPermissions.toArray(new String[0]))) {
                return false;
            }
        }

        return true;
    }

    private boolean checkWorld(Player player) {

        String world =
                player.getWorld().getName().toLowerCase(Locale.ROOT);

        // The blacklist is checked first, so a world in both lists is rejected. World names were
        // lowercased in the Builder to match the lowercased name here.
        if (!worldBlacklist.isEmpty()
                && worldBlacklist.contains(world)) {
            return false;
        }

        if (!worldWhitelist.isEmpty()
                && !worldWhitelist.contains(world)) {
            return false;
        }

        return true;
    }

    private boolean checkArgs(ActionContext ctx) {

        int args = ctx.getArgCount();

        // All three bounds apply together. Example: min 1 and max 3 reject 0 or 4 arguments and
        // accept 2; exact 2 together with min 3 can never pass.
        if (exactArgs >= 0 && args != exactArgs) return false;
        if (minArgs >= 0 && args < minArgs) return false;
        if (maxArgs >= 0 && args > maxArgs) return false;

        return true;
    }

    private boolean checkGamemode(Player player) {
        if (gamemodes.isEmpty()) return true;
        return gamemodes.contains(player.getGameMode());
    }

    private boolean checkItems(Player player) {

        // Only the material is compared; amount and other item data are ignored. An empty or null
        // hand fails.
        if (handItem != null) {
            ItemStack item = player.getItemInHand();
            if (item == null ||
                    item.getType() != handItem) {
                return false;
            }
        }

        // Inventory.contains(Material) is satisfied by any stack of that material.
        if (inventoryContains != null &&
                !player.getInventory().contains(inventoryContains)) {
            return false;
        }

        return true;
    }

    /**
     * passes() does not use the cooldown; it is only returned here for callers.
     */
    public long getCooldownMs() {
        return cooldownMs;
    }

    /**
     * Collection setters add to what is already there, so repeated calls build a union. Scalar
     * setters overwrite the earlier value.
     */
    public static final class Builder {

        private String permission;
        private final Set<String> anyPermissions = new HashSet<>();
        private final Set<String> allPermissions = new HashSet<>();

        private final Set<String> worldWhitelist = new HashSet<>();
        private final Set<String> worldBlacklist = new HashSet<>();

        // -1 means the bound is not checked
        private int minArgs = -1;
        private int maxArgs = -1;
        private int exactArgs = -1;

        private long cooldownMs = 0;
        private boolean requireOnline = false;

        private double chance = 1.0;

        private final Set<GameMode> gamemodes = new HashSet<>();

        private Material handItem;
        private Material inventoryContains;

        public Builder permission(String perm) {
            permission = perm;
            return this;
        }

        public Builder anyPermissions(Collection<String> list) {
            if (list != null) anyPermissions.addAll(list);
            return this;
        }

        public Builder allPermissions(Collection<String> list) {
            if (list != null) allPermissions.addAll(list);
            return this;
        }

        public Builder whitelistWorlds(Collection<String> list) {
            if (list != null) {
                for (String s : list) {
                    // Null entries are skipped, and names are lowercased with ROOT so they match
                    // checkWorld.
                    if (s != null)
                        worldWhitelist.add(s.toLowerCase(Locale.ROOT));
                }
            }
            return this;
        }

        public Builder blacklistWorlds(Collection<String> list) {
            if (list != null) {
                for (String s : list) {
                    if (s != null)
                        worldBlacklist.add(s.toLowerCase(Locale.ROOT));
                }
            }
            return this;
        }

        public Builder minArgs(int v) {
            minArgs = v;
            return this;
        }

        public Builder maxArgs(int v) {
            maxArgs = v;
            return this;
        }

        public Builder exactArgs(int v) {
            exactArgs = v;
            return this;
        }

        public Builder cooldownMs(long ms) {
            cooldownMs = ms;
            return this;
        }

        public Builder requireOnline(boolean v) {
            requireOnline = v;
            return this;
        }

        public Builder chance(double v) {
            chance = v;
            return this;
        }

        public Builder gamemodes(Collection<GameMode> g) {
            if (g != null) gamemodes.addAll(g);
            return this;
        }

        public Builder hand(Material m) {
            handItem = m;
            return this;
        }

        public Builder inventoryContains(Material m) {
            inventoryContains = m;
            return this;
        }

        /**
         * Can be called more than once; each result is a snapshot of the Builder's state at that
         * moment.
         */
        public Conditions build() {
            return new Conditions(this);
        }
    }
}
