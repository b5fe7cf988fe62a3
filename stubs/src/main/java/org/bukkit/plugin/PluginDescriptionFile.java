package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API: what plugin.yml says of a plug-in.
 */
public final class PluginDescriptionFile {

    private final String name;

    public PluginDescriptionFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
