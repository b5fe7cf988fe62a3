/*
 * Pairs an action set with conditions and a per-player cooldown. execute builds an ActionContext
 * from the command details and runs the actions only when canRun passes. Cooldown timestamps
 * belong to the Rule instance, so every command mapped to the same instance, such as all members
 * of one command group, shares one cooldown.
 */
package net.evmetor.rule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.EvmeTor;
import net.evmetor.action.api.ActionContext;
import net.evmetor.action.api.ActionSet;
import net.evmetor.conditions.Conditions;

import org.bukkit.entity.Player;

public final class Rule {

    private final ActionSet actionSet;
    private final Conditions conditions;
    /**
     * Maps a player UUID to the time in milliseconds of that player's last permitted run.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public Rule(ActionSet actionSet, Conditions conditions) {
        this.actionSet = actionSet;
        // Null conditions become Conditions.none(), so conditions is never null below.
        this.conditions = conditions != null ? conditions : Conditions.none();
    }

    /**
     * A passing check records the current time, so calling canRun starts the cooldown. Example:
     * with a 5000 ms cooldown and a last run at 1000, now 4000 gives 3000 < 5000 and false, while
     * now 6500 passes and stores 6500.
     */
    public boolean canRun(ActionContext context) {
        if (context == null || !context.isValid()) return false;

        Player player = context.getPlayer();
        if (player == null) return false;

        if (!conditions.passes(context)) return false;

        long cooldown = conditions.getCooldownMs();
        if (cooldown <= 0) return true;

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(id);
        if (last != null && (now - last) < cooldown) return false;

        cooldowns.put(id, now);
        return true;
    }

    public void execute(EvmeTor plugin, Player player, String ownerPlugin, String commandLabel, String fullCommand, String[] args) {
        // An empty action set returns before any context is built or any cooldown is recorded.
        if (player == null || actionSet == null || actionSet.isEmpty()) return;

        ActionContext context = ActionContext.builder()
                .plugin(plugin)
                .player(player)
                .pluginName(ownerPlugin)
                .commandLabel(commandLabel)
                .fullCommand(fullCommand)
                .args(args)
                .build();

        if (!canRun(context)) return;

        actionSet.execute(context);
    }

    /**
     * Same behaviour as execute, to which it delegates.
     */
    public void run(EvmeTor plugin, Player player, String ownerPlugin, String commandLabel, String fullCommand, String[] args) {
        execute(plugin, player, ownerPlugin, commandLabel, fullCommand, args);
    }

    public ActionSet getActionSet() {
        return actionSet;
    }

    public Conditions getConditions() {
        return conditions;
    }
}
