/*
 * Sends a line of text to a player's action bar and resolves placeholders each time it runs.
 * execute checks conditions, the enabled flag and the player, then hands off to sendActionBar.
 * That method picks a route from the server implementation's package name: a reflective
 * Player.sendActionBar call when no version segment is found, otherwise a chat packet built from
 * server classes named by that version. Any exception on either route ends in a plain chat message
 * and a warning. Instances are immutable and are created only through Builder.
 */
package net.evmetor.action.actions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionConditions;
import net.evmetor.action.api.ActionContext;
import net.evmetor.placeholder.PlaceholderService;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Action that sends text to the player's action bar.
 * Uses reflection to support both modern and legacy servers.
 */
public final class ActionBarAction implements Action {
    
    private final String text;
    private final long delayTicks;
    private final boolean enabled;
    private final ActionConditions conditions;
    
    /**
     * Normalises builder input: null text becomes empty, a negative delay such as -5 becomes 0,
     * and a missing condition set becomes ActionConditions.none(). An action with empty text is
     * built disabled whatever the builder's enabled flag says.
     */
    private ActionBarAction(Builder builder) {
        this.text = builder.text != null ? builder.text : "";
        this.delayTicks = Math.max(0, builder.delayTicks);
        this.enabled = builder.enabled && !text.isEmpty();
        this.conditions = builder.conditions != null ? builder.conditions : ActionConditions.none();
    }
    
    @Override
    public void execute(ActionContext context) {
        if (!conditions.passes(context)) {
            return;
        }
        
        if (!enabled || context == null) {
            return;
        }
        
        Player player = context.getPlayer();
        if (player == null) {
            return;
        }
        
        // Placeholders are resolved for this player on every run, so the stored template stays the
        // same between runs.
        String finalText = PlaceholderService.apply(this.text, player);
        
        sendActionBar(player, finalText);
        
        DebugLogger.debug("Sent action bar to {0}: {1}", player.getName(), finalText);
    }
    
    /**
     * Everything thrown by either route is caught here, including reflective lookups that find
     * nothing. The player then gets the text as an ordinary chat line, so the content is still
     * delivered.
     */
    private void sendActionBar(Player player, String message) {
        try {
            String version = getServerVersion();
            
            if (version.equals("modern")) {
                sendActionBarModern(player, message);
            } else {
                sendActionBarLegacy(player, message, version);
            }
        } catch (Exception e) {
            player.sendMessage(message);
            DebugLogger.warn("Failed to send action bar: {0}", e.getMessage());
        }
    }
    
    /**
     * This looks up sendActionBar(String) declared on the Player interface and invokes it on the
     * concrete player. A server without that method, and exceptions thrown by the call itself, go
     * to the caller's chat fallback.
     */
    private void sendActionBarModern(Player player, String message) throws Exception {
        Method sendActionBarMethod = Player.class.getMethod("sendActionBar", String.class);
        sendActionBarMethod.invoke(player, message);
    }
    
    /**
     * Wraps the message in a JSON text component, deserialises it, builds a chat packet in the
     * action-bar position and sends it over the player's connection. Each class and member is
     * resolved by name, so any missing one throws back to sendActionBar.
     */
    private void sendActionBarLegacy(Player player, String message, String version) throws Exception {
        // Backslashes are escaped before quotes; the reverse order would double the backslashes
        // just added for quotes. Example: a"b becomes {"text":"a\"b"}.
        String json = "{\"text\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        
        Class<?> chatSerializerClass;
        Class<?> chatBaseComponentClass;
        Class<?> packetClass;
        
        try {
            chatSerializerClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent$ChatSerializer");
            chatBaseComponentClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent");
            packetClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutChat");
        } catch (ClassNotFoundException e) {
            throw new Exception("NMS classes not found for version " + version);
        }
        
        Method deserializeMethod;
        Object chatComponent;
        
        try {
            // The static method named a on the serializer turns the JSON string into a component
            // object.
            deserializeMethod = chatSerializerClass.getMethod("a", String.class);
            chatComponent = deserializeMethod.invoke(null, json);
        } catch (Exception e) {
            throw new Exception("Failed to create chat component");
        }
        
        Object packet;
        try {
             // Any failure in this block drops to the byte-position constructor below, including a
             // missing ChatMessageType class or a missing constructor.
             Class<?> chatMessageTypeClass = Class.forName("net.minecraft.server." + version + ".ChatMessageType");
             Object actionBarType;
             
             try {
                 // GAME_INFO is read as a static field first and, if that lookup throws, requested
                 // through the enum's valueOf.
                 actionBarType = chatMessageTypeClass.getField("GAME_INFO").get(null);
             } catch (Exception e) {
                 Method valueOfMethod = chatMessageTypeClass.getMethod("valueOf", String.class);
                 actionBarType = valueOfMethod.invoke(null, "GAME_INFO");
             }
             
             Constructor<?> constructor = packetClass.getConstructor(
                 chatBaseComponentClass, 
                 chatMessageTypeClass
             );
             
             packet = constructor.newInstance(chatComponent, actionBarType);
        } catch (Exception e) {
             // Older servers take a byte position instead; 2 is the action bar.
             Constructor<?> constructor = packetClass.getConstructor(
                 chatBaseComponentClass,
                 byte.class
             );
             packet = constructor.newInstance(chatComponent, (byte) 2);
        }
        
        // getHandle on the runtime player class gives the server-side player, whose
        // playerConnection field holds sendPacket. The lookup names the version's Packet class so
        // getMethod matches the declared parameter type.
        Object craftPlayer = player.getClass().getMethod("getHandle").invoke(player);
        Object playerConnection = craftPlayer.getClass().getField("playerConnection").get(craftPlayer);
        
        Method sendPacket = playerConnection.getClass().getMethod("sendPacket", 
            Class.forName("net.minecraft.server." + version + ".Packet"));
        sendPacket.invoke(playerConnection, packet);
    }
    
    /**
     * Uses the fourth dot-separated segment of the server implementation's package as the version
     * token; for example, org.bukkit.craftbukkit.v1_8_R3 gives v1_8_R3. A package with fewer than
     * four segments yields the marker modern, which sendActionBar compares against.
     */
    private String getServerVersion() {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        String[] parts = packageName.split("\\.");
        if (parts.length >= 4) {
            return parts[3];
        }
        return "modern";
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
        return "actionbar";
    }
    
    /**
     * The constructor is private, so this builder is the only way to create an instance.
     */
    public static Builder builder() {
        return new Builder();
    }
    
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
        
        public ActionBarAction build() {
            return new ActionBarAction(this);
        }
    }
}
