/*
 * Sends the configured text as a chat message to the context's online player once the conditions
 * pass, with placeholders replaced and colour codes applied. The action is built once through the
 * Builder and cannot change afterwards.
 */
package net.evmetor.action.types;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.conditions.Conditions;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.TextUtils;

import org.bukkit.entity.Player;

/**
 * Sends a formatted text message to the player.
 */
public final class MessageAction implements Action {

    private final String text; // base message (placeholders resolved at runtime)
    private final boolean enabled;
    private final Conditions conditions;

    private MessageAction(Builder builder) {
        this.text = builder.text == null ? "" : builder.text;
        // Null or empty text disables the action when it is built.
        this.enabled = builder.enabled && !this.text.isEmpty();
        this.conditions = builder.conditions != null ? builder.conditions : Conditions.none();
    }

    @Override
    public void execute(ActionContext context) {
        if (context == null || !enabled) return;
        if (!conditions.passes(context)) return;

        Player player = context.getPlayer();
        if (player == null || !player.isOnline()) return;

        String finalText = context.replacePlaceholders(text);
        // This second check catches text that placeholder replacement turns into null or empty, so
        // no blank message is sent.
        if (finalText == null || finalText.isEmpty()) return;

        // Colouring runs after replacement, so colour codes inside substituted values also take
        // effect.
        player.sendMessage(TextUtils.colorize(finalText));
        DebugLogger.debug("Message sent to player {0}", player.getName());
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public long getDelayTicks() {
        return 0L;
    }

    @Override
    public String getType() {
        return "message";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for MessageAction.
     */
    public static final class Builder {
        private String text;
        private boolean enabled = true;
        private Conditions conditions;

        /**
         * Only MessageAction.builder() creates builders.
         */
        private Builder() {}

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder conditions(Conditions conditions) {
            this.conditions = conditions;
            return this;
        }

        public MessageAction build() {
            return new MessageAction(this);
        }
    }
}
