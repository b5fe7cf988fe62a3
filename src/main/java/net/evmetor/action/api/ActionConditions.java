/*
 * Holds a fixed set of checks, built once through Builder and evaluated by passes against an
 * ActionContext, which supplies the permission lookups, argument count and online state.
 * Permission checks run first, then argument-count checks, then the online check, and the first
 * failure makes passes return false. Every condition is optional: an unset permission or an empty
 * permission list is skipped, and a negative argument limit turns that limit off. Instances cannot
 * change after construction, so one can be shared by many action sets.
 */
package net.evmetor.action.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evmetor.util.DebugLogger;

/**
 * Represents execution conditions for actions.
 * All conditions use AND logic - all must pass for an action to execute.
 *
 * <p>Supports permission negation using the {@code !} prefix:</p>
 * <ul>
 *   <li>{@code "evmetor.use"} - player MUST have this permission</li>
 *   <li>{@code "!evmetor.bypass"} - player must NOT have this permission</li>
 * </ul>
 */
public final class ActionConditions {

    /**
     * Stored without the leading "!"; negatePermission records whether the "!" was there.
     */
    private final String requiredPermission;
    private final boolean negatePermission;
    /**
     * Both lists are copied from the builder in the constructor, so later builder calls do not
     * alter conditions that are already built.
     */
    private final List<String> anyPermissions;
    private final List<String> allPermissions;

    /**
     * Each of the four counts uses a negative value, -1 by default, to mean no limit.
     */
    private final int minArgs;
    private final int maxArgs;
    private final int exactArgs;
    private final int argumentCount;

    private final boolean requireOnline;

    /**
     * Built from an untouched Builder, so it has no permission, no argument limit and no online
     * requirement, and it passes any non-null context.
     */
    private static final ActionConditions NONE = new ActionConditions(new Builder());

    private ActionConditions(Builder builder) {
        String perm = builder.requiredPermission;
        // Trimming comes first so that "  !evmetor.bypass" is still read as negated; it becomes
        // requiredPermission "evmetor.bypass" with negatePermission true. A lone "!" leaves an
        // empty permission, which checkPermissions then skips.
        if (perm != null) {
            perm = perm.trim();
        }

        if (perm != null && perm.startsWith("!")) {
            this.requiredPermission = perm.substring(1);
            this.negatePermission = true;
        } else {
            this.requiredPermission = perm;
            this.negatePermission = false;
        }

        this.anyPermissions = new ArrayList<>(builder.anyPermissions);
        this.allPermissions = new ArrayList<>(builder.allPermissions);

        this.minArgs = builder.minArgs;
        this.maxArgs = builder.maxArgs;
        this.exactArgs = builder.exactArgs;
        this.argumentCount = builder.argumentCount;

        this.requireOnline = builder.requireOnline;
    }

    public static ActionConditions none() {
        return NONE;
    }

    /**
     * Check if all conditions pass for the given context.
     */
    public boolean passes(ActionContext context) {
        if (context == null) {
            DebugLogger.debug("ActionConditions: context is null, failing");
            return false;
        }

        if (!checkPermissions(context)) {
            DebugLogger.debug("ActionConditions: permission check FAILED");
            return false;
        }

        if (!checkArguments(context)) {
            DebugLogger.debug("ActionConditions: argument check FAILED");
            return false;
        }

        if (!checkOnlineStatus(context)) {
            DebugLogger.debug("ActionConditions: online check FAILED");
            return false;
        }

        DebugLogger.debug("ActionConditions: ALL checks PASSED");
        return true;
    }

    /**
     * The single permission is tested in the direction its prefix chose. The any-list then needs
     * at least one match, and the all-list needs every entry. ActionContext.hasPermission reports
     * false for an offline player, so a negated permission passes for that player and a positive
     * one fails.
     */
    private boolean checkPermissions(ActionContext context) {
        DebugLogger.debug("Checking permissions -> required={0}, negate={1}, any={2}, all={3}", 
                requiredPermission, negatePermission, anyPermissions, allPermissions);

        if (requiredPermission != null && !requiredPermission.isEmpty()) {
            boolean hasPermission = context.hasPermission(requiredPermission);
            if (negatePermission) {
                if (hasPermission) {
                    DebugLogger.debug("Player has permission {0} but shouldn't (!{0})", requiredPermission);
                    return false;
                }
            } else {
                if (!hasPermission) {
                    DebugLogger.debug("Player missing required permission: {0}", requiredPermission);
                    return false;
                }
            }
        }

        if (!anyPermissions.isEmpty()) {
            if (!context.hasAnyPermission(anyPermissions.toArray(new String[0]))) {
                DebugLogger.debug("Player missing any of permissions: {0}", anyPermissions);
                return false;
            }
        }

        if (!allPermissions.isEmpty()) {
            if (!context.hasAllPermissions(allPermissions.toArray(new String[0]))) {
                DebugLogger.debug("Player missing all permissions: {0}", allPermissions);
                return false;
            }
        }

        return true;
    }

    /**
     * Example with minArgs 1 and maxArgs 3: two arguments pass, zero fails the minimum and four
     * fail the maximum. exactArgs and argumentCount are separate equality checks, so when both are
     * set the count must equal each of them.
     */
    private boolean checkArguments(ActionContext context) {
        int argCount = context.getArgCount();

        if (exactArgs >= 0 && argCount != exactArgs) {
            DebugLogger.debug("Argument count {0} doesn't match exact requirement {1}", argCount, exactArgs);
            return false;
        }

        if (minArgs >= 0 && argCount < minArgs) {
            DebugLogger.debug("Argument count {0} less than minimum {1}", argCount, minArgs);
            return false;
        }

        if (maxArgs >= 0 && argCount > maxArgs) {
            DebugLogger.debug("Argument count {0} greater than maximum {1}", argCount, maxArgs);
            return false;
        }

        if (argumentCount >= 0 && argCount != argumentCount) {
            DebugLogger.debug("Argument count {0} doesn't match requirement {1}", argCount, argumentCount);
            return false;
        }

        return true;
    }

    /**
     * This only applies when requireOnline was set; isValid needs a non-null player who is online.
     */
    private boolean checkOnlineStatus(ActionContext context) {
        if (requireOnline && !context.isValid()) {
            DebugLogger.debug("Player is not online but required to be");
            return false;
        }
        return true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String requiredPermission;
        private List<String> anyPermissions = new ArrayList<>();
        private List<String> allPermissions = new ArrayList<>();
        private int minArgs = -1;
        private int maxArgs = -1;
        private int exactArgs = -1;
        private int argumentCount = -1;
        private boolean requireOnline = false;

        private Builder() {}

        public Builder requirePermission(String permission) {
            this.requiredPermission = permission;
            return this;
        }

        /**
         * Repeated calls add to the same list rather than replacing it. A null array throws
         * NullPointerException from Arrays.asList.
         */
        public Builder anyPermission(String... permissions) {
            this.anyPermissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public Builder allPermissions(String... permissions) {
            this.allPermissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public Builder minArgs(int min) {
            this.minArgs = min;
            return this;
        }

        public Builder maxArgs(int max) {
            this.maxArgs = max;
            return this;
        }

        public Builder exactArgs(int exact) {
            this.exactArgs = exact;
            return this;
        }

        public Builder argumentCount(int count) {
            this.argumentCount = count;
            return this;
        }

        public Builder requireOnline() {
            this.requireOnline = true;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several condition sets. The
         * "!" prefix is parsed here, in the constructor, not in requirePermission.
         */
        public ActionConditions build() {
            return new ActionConditions(this);
        }
    }
}
