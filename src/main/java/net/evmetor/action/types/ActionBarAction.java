/*
 * Shows configured text in the player's action bar once its conditions pass, after substituting
 * placeholders and translating colour codes. A static initializer looks up the server's internal
 * chat packet classes by reflection once, when the class loads. execute then tries three routes in
 * turn: VersionSupport.sendModernActionBar first, the reflective legacy packet path second when
 * LEGACY_READY is set, and an ordinary chat message last. Instances are immutable and are created
 * only through the nested Builder.
 */
package net.evmetor.action.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.conditions.Conditions;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.TextUtils;
import net.evmetor.util.VersionSupport;

import org.bukkit.entity.Player;

/**
 * Sends an action bar message to the player.
 *
 * Builder pattern is used for construction.
 */
public final class ActionBarAction implements Action {

    /**
     * Cached NMS references for the legacy action bar.
     * Resolved once at class-load time.
     */
    private static Class<?> LEGACY_PACKET_CLASS;
    private static Class<?> LEGACY_CHAT_SERIALIZER;
    private static Class<?> LEGACY_CHAT_COMPONENT;
    private static Class<?> LEGACY_PACKET_BASE;
    private static Class<?> LEGACY_CHAT_TYPE_CLASS;
    /**
     * The static method named a that takes a String; sendLegacy invokes it to turn the JSON text
     * into a component object.
     */
    private static Method LEGACY_SERIALIZE_METHOD;
    /**
     * Stays null after class load and is filled on the first legacy send, because the connection
     * class is only known from a live player. It is then reused by every instance.
     */
    private static Method LEGACY_SEND_PACKET_METHOD;
    /**
     * Each of the two packet constructors may stay null when the packet class lacks that
     * signature. sendLegacy prefers the ChatMessageType form.
     */
    private static Constructor<?> LEGACY_PACKET_CHATTYPE_CTOR;
    private static Constructor<?> LEGACY_PACKET_BYTE_CTOR;
    /**
     * Set to true once the four base classes and the serializer method resolve, whichever packet
     * constructors were found. It stays false when getNmsVersion returns null or any of those
     * lookups throws.
     */
    private static boolean LEGACY_READY = false;

    static {
        try {
            String version = VersionSupport.getNmsVersion();
            // With a null version no lookup runs at all, so only the modern route and chat remain.
            if (version != null) {
                LEGACY_CHAT_SERIALIZER = Class.forName(
                        "net.minecraft.server." + version + ".IChatBaseComponent$ChatSerializer");
                LEGACY_CHAT_COMPONENT = Class.forName(
                        "net.minecraft.server." + version + ".IChatBaseComponent");
                LEGACY_PACKET_CLASS = Class.forName(
                        "net.minecraft.server." + version + ".PacketPlayOutChat");
                LEGACY_PACKET_BASE = Class.forName(
                        "net.minecraft.server." + version + ".Packet");
                LEGACY_SERIALIZE_METHOD = LEGACY_CHAT_SERIALIZER.getMethod("a",
                        String.class);

                // Packet constructor taking a ChatMessageType, or one taking a byte
                try {
                    LEGACY_CHAT_TYPE_CLASS = Class.forName(
                            "net.minecraft.server." + version + ".ChatMessageType");
                    LEGACY_PACKET_CHATTYPE_CTOR = LEGACY_PACKET_CLASS.getConstructor(
                            LEGACY_CHAT_COMPONENT, LEGACY_CHAT_TYPE_CLASS);
                } catch (Throwable ignored) {
                }

                // Looked up in its own try, so a missing ChatMessageType constructor does not stop
                // this one from being cached.
                try {
                    LEGACY_PACKET_BYTE_CTOR = LEGACY_PACKET_CLASS.getConstructor(
                            LEGACY_CHAT_COMPONENT, byte.class);
                } catch (Throwable ignored) {
                }

                LEGACY_READY = true;
            }
        } catch (Throwable ignored) {
        }
    }

    private final String text;
    private final boolean enabled;
    private final Conditions conditions;

    private ActionBarAction(Builder b) {
        this.text = b.text == null ? "" : b.text;
        // Null text becomes empty and empty text disables the action, so execute returns
        // immediately instead of sending a blank bar.
        this.enabled = b.enabled && !this.text.isEmpty();
        // Conditions.none() stands in for a missing condition set, so execute can call passes
        // without a null check.
        this.conditions = b.conditions == null ? Conditions.none() : b.conditions;
    }

    @Override
    public void execute(ActionContext context) {
        if (!this.enabled || context == null) return;

        if (!this.conditions.passes(context)) return;

        Player player = context.getPlayer();
        if (player == null || !player.isOnline()) return;

        // Placeholders are replaced before colorize, so colour codes inside substituted values are
        // also translated.
        String finalText = context.replacePlaceholders(this.text);
        finalText = TextUtils.colorize(finalText);

        try {
            // Path 1: Modern native API
            if (VersionSupport.sendModernActionBar(player, finalText)) {
                // Only a true result ends here; false falls through to the reflective path.
                return;
            }

            // Path 2: Legacy NMS reflection
            if (LEGACY_READY) {
                // Any reflective failure on this server, such as a missing field or a null
                // constructor, is caught below and becomes a plain chat message.
                this.sendLegacy(player, finalText);
                return;
            }

            // Path 3: Fallback — in case nothing else works
            player.sendMessage(finalText);
        } catch (Throwable t) {
            // Final fallback
            player.sendMessage(finalText);
            // Every throwable from either path ends here, so execute never throws. The player
            // still gets the text as chat, and the warning records the player and the exception
            // message.
            DebugLogger.warn("ActionBar fallback to chat for {0}: {1}", player.getName(), t.getMessage());
        }
    }

    /**
     * Sends an action bar message using legacy NMS reflection.
     */
    private void sendLegacy(Player player, String message) throws Exception {
        // Build a JSON text component: {"text":"..."}
        String json = "{\"text\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        // The JSON above escapes backslashes before quotes, because escaping quotes first would
        // double the backslashes just added. For say "hi" the string becomes {"text":"say
        // \"hi\""}.
        Object component = LEGACY_SERIALIZE_METHOD.invoke(null, json);

        Object packet;
        // Prefers the ChatMessageType constructor, reading the static GAME_INFO field on every
        // send; otherwise it uses the byte constructor.
        if (LEGACY_PACKET_CHATTYPE_CTOR != null && LEGACY_CHAT_TYPE_CLASS != null) {
            // constructor(IChatBaseComponent, ChatMessageType)
            Object gameInfo = LEGACY_CHAT_TYPE_CLASS.getField("GAME_INFO").get(null);
            packet = LEGACY_PACKET_CHATTYPE_CTOR.newInstance(component, gameInfo);
        } else {
            // constructor(IChatBaseComponent, byte)
            packet = LEGACY_PACKET_BYTE_CTOR.newInstance(component, (byte) 2);
        }

        // Send via player connection using cached reflection
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        // getHandle and playerConnection are looked up on each call, from the runtime classes of
        // the player and its handle.
        Object connection = handle.getClass().getField("playerConnection").get(handle);
        // Resolved from the first connection seen, then reused for later sends.
        if (LEGACY_SEND_PACKET_METHOD == null) {
            LEGACY_SEND_PACKET_METHOD = connection.getClass()
                    .getMethod("sendPacket", LEGACY_PACKET_BASE);
        }
        LEGACY_SEND_PACKET_METHOD.invoke(connection, packet);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public long getDelayTicks() {
        return 0;
    }

    @Override
    public String getType() {
        return "actionbar";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String text;
        /**
         * Defaults to true, so build enables the action whenever the text is non-empty.
         */
        private boolean enabled = true;
        private Conditions conditions;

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

        public ActionBarAction build() {
            return new ActionBarAction(this);
        }
    }
}
