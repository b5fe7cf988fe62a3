/*
 * Immutable holder for a resolved owner plugin name, which may be null.
 */
package net.evmetor.resolver;

public final class ResolvedOwner {

    private final String pluginName;

    public ResolvedOwner(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
