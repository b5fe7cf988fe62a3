package net.evmetor.action.api;

/**
 * Core action interface for EvmeTor.
 * All actions must implement this interface to be executable.
 */
public interface Action {

    /**
     * Execute this action with the given context.
     *
     * @param context The current execution context
     */
    void execute(ActionContext context);

    /**
     * Check if this action is enabled.
     *
     * @return true if enabled, false otherwise
     */
    boolean isEnabled();

    /**
     * Get the delay in ticks before this action executes.
     * 0 means execute immediately.
     *
     * @return Delay in ticks (0 = immediate)
     */
    long getDelayTicks();

    /**
     * Get the action type identifier.
     */
    String getType();

    /**
     * Get action priority for execution order.
     */
    default int getPriority() {
        // Lower values run earlier among immediate actions; the executor sorts ascending, so 100
        // is a middle default.
        return 100;
    }

    /**
     * Check if this action should execute given the context.
     */
    default boolean shouldExecute(ActionContext context) {
        // Overrides must still honour isEnabled, though the executor also checks it separately
        // first.
        return isEnabled();
    }
}
