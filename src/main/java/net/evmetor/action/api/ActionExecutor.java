/*
 * Runs a list of actions for one context. It drops null, disabled and unmet actions, runs the ones
 * with no delay at once in priority order, and schedules the rest on the Bukkit scheduler.
 * Conditions are judged once, when execute is called, and not again when a delayed action fires. A
 * delayed action looks up its player again by exact name and runs with a rebuilt context, or is
 * skipped if that player is offline. A failure in one action is logged and does not stop the
 * others.
 */
package net.evmetor.action.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.evmetor.EvmeTor;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ActionExecutor {

    private final EvmeTor plugin;
    private final List<Action> actions;

    private ActionExecutor(EvmeTor plugin, List<Action> actions) {
        this.plugin = plugin;
        this.actions = actions != null ? new ArrayList<>(actions) : new ArrayList<>();
    }

    public void execute(ActionContext context) {
        if (context == null || !context.isValid()) {
            DebugLogger.debug("ActionExecutor: Invalid context");
            return;
        }

        if (actions.isEmpty()) {
            DebugLogger.debug("ActionExecutor: No actions");
            return;
        }

        Player player = context.getPlayer();

        List<Action> immediate = new ArrayList<>();
        List<Action> delayed = new ArrayList<>();

        // isEnabled is checked here as well as in the default shouldExecute, so an action that
        // overrides shouldExecute is still skipped when it is disabled.
        for (Action action : actions) {
            if (action == null || !action.isEnabled()) {
                continue;
            }

            if (!action.shouldExecute(context)) {
                DebugLogger.debug("Action {0} conditions not met", action.getType());
                continue;
            }

            long delay = action.getDelayTicks();
            // Zero or negative delays run during this call; any positive delay goes to the
            // scheduler.
            if (delay <= 0) {
                immediate.add(action);
            } else {
                delayed.add(action);
            }
        }

        DebugLogger.debug("ActionExecutor: {0} immediate, {1} delayed", immediate.size(), delayed.size());

        // Lower priority numbers run first: priorities 50, 100 and 10 run as 10, 50, 100.
        // Collections.sort is stable, so equal priorities keep the order they were added in.
        // Delayed actions are not sorted and run by their own tick counts.
        Collections.sort(immediate, new Comparator<Action>() {
            @Override
            public int compare(Action a1, Action a2) {
                return Integer.compare(a1.getPriority(), a2.getPriority());
            }
        });

        for (Action action : immediate) {
            executeAction(action, context);
        }

        for (Action action : delayed) {
            scheduleAction(action, context, action.getDelayTicks());
        }
    }

    private void executeAction(Action action, ActionContext context) {
        try {
            // Checked again because an earlier action in the same run can leave the player
            // offline.
            if (context.isValid()) {
                action.execute(context);
            } else {
                DebugLogger.debug("Skipped {0} - player offline", action.getType());
            }
        } catch (Exception e) {
            DebugLogger.error("Failed to execute {0}", e, action.getType());
        }
    }

    /**
     * Runs the action later, looking the player up again by name so it only runs if they are still online.
     */
    private void scheduleAction(Action action, ActionContext context, long delayTicks) {
    	// The name is captured now and resolved when the task runs, so the task works with
    	// whatever Player object is online at that time.
    	String playerName = context.getPlayer().getName();
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
            	Player onlinePlayer = Bukkit.getPlayerExact(playerName);
                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                    // The rebuilt context keeps the command data and a copy of the variables but
                    // uses the player found now. build also creates a new ArgumentParser over the
                    // same args.
                    ActionContext newContext = ActionContext.builder()
                        .plugin(context.getPlugin())
                        .player(onlinePlayer)
                        .pluginName(context.getPluginName())
                        .commandLabel(context.getCommandLabel())
                        .fullCommand(context.getFullCommand())
                        .args(context.getArgs())
                        .variables(context.getCustomVariables())
                        .build();
                    executeAction(action, newContext);
                } else {
                    DebugLogger.debug("Skipped delayed {0} - player {1} offline", action.getType(), playerName);
                }
            }
        }, delayTicks);
        DebugLogger.debug("Scheduled {0} in {1} ticks", action.getType(), delayTicks);
    }

    public static Builder builder(EvmeTor plugin) {
        return new Builder(plugin);
    }

    public static final class Builder {
        private final EvmeTor plugin;
        private final List<Action> actions = new ArrayList<>();

        private Builder(EvmeTor plugin) {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }
            this.plugin = plugin;
        }

        public Builder add(Action action) {
            if (action != null) {
                this.actions.add(action);
            }
            return this;
        }

        public Builder addAll(List<Action> actions) {
            if (actions != null) {
                for (Action action : actions) {
                    if (action != null) {
                        this.actions.add(action);
                    }
                }
            }
            return this;
        }

        public ActionExecutor build() {
            return new ActionExecutor(plugin, actions);
        }

        /**
         * Builds a new executor on every call, so actions added to the builder later are not
         * included in earlier runs.
         */
        public void executeNow(ActionContext context) {
            build().execute(context);
        }
    }
}
