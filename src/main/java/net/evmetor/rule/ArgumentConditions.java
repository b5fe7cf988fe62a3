package net.evmetor.rule;

/**
 * Conditions based on command argument count.
 */
public class ArgumentConditions {

    /**
     * A negative value in any of the three fields means that bound is unset.
     */
    private final int minArgs;
    private final int maxArgs;
    private final int exactArgs;

    public ArgumentConditions(int minArgs, int maxArgs, int exactArgs) {
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.exactArgs = exactArgs;
    }

    /**
     * Checks if the argument count matches these conditions.
     *
     * @param argCount The number of arguments provided
     * @return true if conditions are satisfied
     */
    public boolean passes(int argCount) {
        // An exact count overrides min and max entirely; exact(2) rejects 1 and 3 even if a range
        // was also given.
        if (exactArgs >= 0) {
            return argCount == exactArgs;
        }

        // With min 1 and max 3, counts 1 through 3 pass and 0 or 4 fail; bounds are inclusive.
        if (minArgs >= 0 && argCount < minArgs) {
            return false;
        }

        if (maxArgs >= 0 && argCount > maxArgs) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if any argument conditions are set.
     */
    public boolean hasConditions() {
        return minArgs >= 0 || maxArgs >= 0 || exactArgs >= 0;
    }

    public int getMinArgs() {
        return minArgs;
    }

    public int getMaxArgs() {
        return maxArgs;
    }

    public int getExactArgs() {
        return exactArgs;
    }

    /**
     * Creates argument conditions with no restrictions.
     */
    public static ArgumentConditions none() {
        // All -1, so passes() returns true for any count and hasConditions() is false.
        return new ArgumentConditions(-1, -1, -1);
    }

    /**
     * Creates argument conditions requiring exact count.
     */
    public static ArgumentConditions exact(int count) {
        return new ArgumentConditions(-1, -1, count);
    }

    /**
     * Creates argument conditions requiring minimum count.
     */
    public static ArgumentConditions min(int count) {
        return new ArgumentConditions(count, -1, -1);
    }

    /**
     * Creates argument conditions allowing maximum count.
     */
    public static ArgumentConditions max(int count) {
        return new ArgumentConditions(-1, count, -1);
    }

    /**
     * Creates argument conditions allowing a range.
     */
    public static ArgumentConditions range(int min, int max) {
        return new ArgumentConditions(min, max, -1);
    }
}
