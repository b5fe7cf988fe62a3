/*
 * Sends one chat message to the context's player: the text is placeholder-substituted from the
 * context, then colorized, then sent. Null or empty text yields a disabled action that sends
 * nothing.
 */
package net.evmetor.action.actions;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionConditions;
import net.evmetor.action.api.ActionContext;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.TextUtils;

import org.bukkit.entity.Player;

/**
 * Action that sends a chat message to the player.
 * Supports color codes using {@link TextUtils}.
 */
public final class MessageAction implements Action {
    
    private final String text;
    private final long delayTicks;
    private final boolean enabled;
    private final ActionConditions conditions;
    
    /**
     * Null text becomes empty, a negative delay becomes 0, and missing conditions become
     * ActionConditions.none().
     */
    private MessageAction(Builder builder) {
        this.text = builder.text != null ? builder.text : "";
        this.delayTicks = Math.max(0, builder.delayTicks);
        this.enabled = builder.enabled && !text.isEmpty();
        this.conditions = builder.conditions != null ? builder.conditions : ActionConditions.none();
    }
    
    @Override
    public void execute(ActionContext context) {
        if (!conditions.passes(context)) {
            DebugLogger.debug("Message skipped - conditions not met");
            return;
        }
        
        if (!enabled || context == null) {
            return;
        }
        
        Player player = context.getPlayer();
        if (player == null) {
            return;
        }
        
        // Substitution runs before colorize, so colour codes that arrive inside substituted values
        // are converted along with those written in the template.
        String finalText = context.replacePlaceholders(this.text);
        
        finalText = TextUtils.colorize(finalText);
        
        player.sendMessage(finalText);
        
        DebugLogger.debug("Sent message to {0}: {1}", player.getName(), finalText);
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public long getDelayTicks() {
        return delayTicks;
    }
    
    @Override
    public String getType() {
        return "message";
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Each build call creates a new action from the builder's current values; the builder can be
     * reused.
     */
    public static final class Builder {
        private String text;
        private long delayTicks = 0;
        private boolean enabled = true;
        private ActionConditions conditions;
        
        private Builder() {}
        
        public Builder text(String text) {
            this.text = text;
            return this;
        }
        
        public Builder delay(long ticks) {
            this.delayTicks = ticks;
            return this;
        }
        
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        
        public Builder conditions(ActionConditions conditions) {
            this.conditions = conditions;
            return this;
        }
        
        public MessageAction build() {
            return new MessageAction(this);
        }
    }
}
