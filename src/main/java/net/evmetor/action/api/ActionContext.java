/*
 * Carries what an action needs about one command run: the plugin, the player, the command label
 * and full text, the arguments and extra named variables. Contexts are made only through Builder,
 * which rejects a missing plugin or player and turns null strings into empty ones. The permission
 * helpers answer the questions ActionConditions asks. replacePlaceholders fills {name} tokens in
 * action text from the same data and finishes with PlaceholderAPI when that class can be loaded.
 * The variables map is copied on build and on read, so a context's variables stay fixed after it
 * is built.
 */
package net.evmetor.action.api;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.evmetor.EvmeTor;
import net.evmetor.util.ArgumentParser;

import org.bukkit.entity.Player;

/**
 * Execution context for actions.
 * Provides all necessary information about the command execution.
 */
public final class ActionContext {

    private final EvmeTor plugin;
    private final Player player;
    private final String pluginName;
    private final String commandLabel;
    private final String fullCommand;
    private final String[] args;
    private final ArgumentParser argumentParser;
    private final Map<String, String> customVariables;

    private ActionContext(Builder builder) {
        this.plugin = builder.plugin;
        this.player = builder.player;
        this.pluginName = builder.pluginName;
        this.commandLabel = builder.commandLabel;
        this.fullCommand = builder.fullCommand;
        // Builder.args accepts null, so this fallback keeps getArgCount and the placeholder loop
        // from ever meeting a null array.
        this.args = builder.args != null ? builder.args : new String[0];
        this.argumentParser = new ArgumentParser(this.args);
        this.customVariables = new HashMap<>(builder.customVariables);
    }

    public EvmeTor getPlugin() {
        return plugin;
    }

    public Player getPlayer() {
        return player;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getCommandLabel() {
        return commandLabel;
    }

    public String getFullCommand() {
        return fullCommand;
    }

    public String[] getArgs() {
        return args;
    }

    public int getArgCount() {
        return args.length;
    }

    public ArgumentParser getArgumentParser() {
        return argumentParser;
    }

    public String getVariable(String key) {
        return customVariables.get(key);
    }

    /**
     * Returns a fresh copy. ActionExecutor passes this copy to a new builder when it rebuilds a
     * context for a delayed action.
     */
    public Map<String, String> getCustomVariables() {
        return new HashMap<>(customVariables);
    }

    /**
     * A null or empty permission counts as granted. An offline player is denied every real
     * permission before the server is asked.
     */
    public boolean hasPermission(String permission) {
        if (player == null || permission == null || permission.isEmpty()) {
            return true;
        }
        if (!player.isOnline()) {
            return false;
        }
        return player.hasPermission(permission);
    }

    /**
     * Empty input counts as a pass. A null or empty entry also makes the result true, because
     * hasPermission grants it.
     */
    public boolean hasAnyPermission(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        for (String perm : permissions) {
            if (hasPermission(perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty input counts as a pass; the first missing permission ends the loop with false.
     */
    public boolean hasAllPermissions(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        for (String perm : permissions) {
            if (!hasPermission(perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if this context is valid for execution.
     * Returns true if player exists and is online.
     */
    public boolean isValid() {
        return player != null && player.isOnline();
    }

    /**
     * Tokens are replaced in a fixed order: player name and UUID, command label, full command,
     * plugin name, numbered arguments, {args} and {argcount}, then custom variables, then
     * PlaceholderAPI. Example with args ["a", "b"]: "{arg2} of {argcount}" becomes "b of 2", and
     * "{args}" becomes "a b". "{arg3}" has no matching argument and stays as written.
     */
    public String replacePlaceholders(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String result = text;

        if (player != null) {
            result = result.replace("{player}", player.getName());
            result = result.replace("{uuid}", player.getUniqueId().toString());
        }

        result = result.replace("{command}", commandLabel);
        result = result.replace("{fullcommand}", fullCommand);
        result = result.replace("{plugin}", pluginName);

        if (args != null && args.length > 0) {
            // Replaced in descending order, so "{arg10}" is filled before "{arg1}" could take its
            // first characters.
            for (int i = args.length - 1; i >= 0; i--) {
                result = result.replace("{arg" + (i + 1) + "}", args[i]);
            }
            result = result.replace("{args}", String.join(" ", args));
            result = result.replace("{argcount}", String.valueOf(args.length));
        } else {
            result = result.replace("{args}", "");
            result = result.replace("{argcount}", "0");
        }

        // Custom variables come after the built-in tokens. A variable named "player" therefore
        // never matches, because {player} has already been replaced.
        for (Map.Entry<String, String> entry : customVariables.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        if (plugin != null && player != null) {
            try {
                // Looked up by reflection on every call, so the code runs without PlaceholderAPI
                // installed. Any failure, including a missing class, leaves result as built above.
                Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                Method setMethod = papiClass.getMethod("setPlaceholders", Player.class, String.class);
                result = (String) setMethod.invoke(null, player, result);
            } catch (Exception e) {
                // PlaceholderAPI is optional; keep the text as it is
            }
        }

        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private EvmeTor plugin;
        private Player player;
        private String pluginName = "";
        private String commandLabel = "";
        private String fullCommand = "";
        private String[] args = new String[0];
        private Map<String, String> customVariables = new HashMap<>();

        private Builder() {}

        public Builder plugin(EvmeTor plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder player(Player player) {
            this.player = player;
            return this;
        }

        public Builder pluginName(String pluginName) {
            this.pluginName = pluginName != null ? pluginName : "";
            return this;
        }

        public Builder commandLabel(String commandLabel) {
            this.commandLabel = commandLabel != null ? commandLabel : "";
            return this;
        }

        public Builder fullCommand(String fullCommand) {
            this.fullCommand = fullCommand != null ? fullCommand : "";
            return this;
        }

        public Builder args(String[] args) {
            this.args = args;
            return this;
        }

        public Builder variable(String key, String value) {
            if (key != null && value != null) {
                this.customVariables.put(key, value);
            }
            return this;
        }

        public Builder variables(Map<String, String> variables) {
            if (variables != null) {
                this.customVariables.putAll(variables);
            }
            return this;
        }

        /**
         * These checks mean every context has a plugin and a player; only whether the player is
         * online can vary.
         */
        public ActionContext build() {
            if (plugin == null) {
                throw new IllegalStateException("Plugin cannot be null");
            }
            if (player == null) {
                throw new IllegalStateException("Player cannot be null");
            }
            return new ActionContext(this);
        }
    }
}
