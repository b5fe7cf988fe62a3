package net.evmetor.action.types;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.action.executor.ActionExecutor;

/**
 * A pause in an action chain. The executor only reads its delay, which pushes back every action
 * after it; executing it does nothing.
 */
public final class DelayAction implements Action {

    private final long delayTicks;

    /**
     * @param value "100ms", "2s", "1m", "1h", "10t" or a number of ticks
     */
    public DelayAction(Object value) {
        // Parsed once here, and the value never changes afterwards.
        this.delayTicks = ActionExecutor.Builder.parseToTicks(value);
    }

    @Override
    public void execute(ActionContext context) {
    }

    /**
     * Always enabled, so a configured pause cannot be switched off on its own.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public long getDelayTicks() {
        return delayTicks;
    }

    @Override
    public String getType() {
        return "delay";
    }
}
