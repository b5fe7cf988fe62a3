/*
 * Bundles actions with one ActionConditions and a pause between the actions, so they are checked
 * and run as a group. execute requires an online player and passing conditions, then hands every
 * action and the group delay to the ActionExecutor in net.evmetor.action.executor through
 * executeNow. A set cannot change once built and can be executed many times.
 */
package net.evmetor.action.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evmetor.action.executor.ActionExecutor;
import net.evmetor.util.DebugLogger;

/**
 * A reusable set of actions with conditions.
 */
public final class ActionSet {

    private final List<Action> actions;
    private final ActionConditions conditions;
    private final long groupDelayTicks;

    private ActionSet(List<Action> actions, ActionConditions conditions, long groupDelayTicks) {
        // The list is copied and wrapped as unmodifiable, so neither the builder nor a caller of
        // getActions can change it; a null list becomes empty.
        this.actions = actions != null ? Collections.unmodifiableList(new ArrayList<>(actions)) : Collections.emptyList();
        // A null argument falls back to none, which passes any non-null context.
        this.conditions = conditions != null ? conditions : ActionConditions.none();
        this.groupDelayTicks = groupDelayTicks;
    }

    public void execute(ActionContext context) {
        if (context == null || !context.isValid()) {
            DebugLogger.debug("ActionSet.execute skipped - invalid context");
            return;
        }

        // The conditions are checked once for the whole group; if they fail, no action in the set
        // runs.
        if (!conditions.passes(context)) {
            DebugLogger.debug("ActionSet conditions failed");
            return;
        }

        ActionExecutor.builder(context.getPlugin())
            .addAll(actions)
            .groupDelayTicks(groupDelayTicks)
            .executeNow(context);
    }

    public List<Action> getActions() {
        return actions;
    }

    public ActionConditions getConditions() {
        return conditions;
    }

    /**
     * Unlike isEmpty, this ignores disabled entries, so a set holding only disabled actions is not
     * empty but has nothing enabled.
     */
    public boolean hasEnabledActions() {
        for (Action action : actions) {
            if (action != null && action.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    public static ActionSet empty() {
        return new ActionSet(Collections.<Action>emptyList(), ActionConditions.none(), 0L);
    }

    public static ActionSet of(Action action) {
        List<Action> list = new ArrayList<>();
        list.add(action);
        return new ActionSet(list, ActionConditions.none(), 0L);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Action> actions = new ArrayList<>();
        private ActionConditions conditions = ActionConditions.none();
        private long groupDelayTicks;

        private Builder() {}

        public Builder add(Action action) {
            if (action != null) {
                this.actions.add(action);
            }
            return this;
        }

        public Builder addAll(List<Action> actions) {
            if (actions != null) {
                for (Action action : actions) {
                    add(action);
                }
            }
            return this;
        }

        /**
         * A null argument keeps the current conditions instead of clearing them.
         */
        public Builder conditions(ActionConditions conditions) {
            if (conditions != null) {
                this.conditions = conditions;
            }
            return this;
        }

        /**
         * The pause between the set's actions, read as the executor reads it: "100ms", "2s",
         * "1m", "1h", "10t" or a number of ticks; null means none.
         */
        public Builder groupDelay(Object groupDelay) {
            this.groupDelayTicks = ActionExecutor.Builder.parseToTicks(groupDelay);
            return this;
        }

        /**
         * groupDelayTicks stays 0 unless groupDelay is called, and the constructor copies the
         * action list, so reusing the builder does not change sets already built.
         */
        public ActionSet build() {
            return new ActionSet(this.actions, this.conditions, this.groupDelayTicks);
        }
    }
}
