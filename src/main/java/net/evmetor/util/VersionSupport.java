/*
 * Checks once, when the class loads, whether the server uses a versioned implementation package
 * and whether Player offers sendActionBar(String), and exposes both results through static
 * accessors. sendModernActionBar returns false instead of throwing when that method is absent or
 * the call fails.
 */
package net.evmetor.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class VersionSupport {
    private static final boolean MODERN_SERVER;
    private static final String NMS_VERSION;
    /**
     * Not final because it is assigned inside a try; it stays null when lookup fails, which
     * hasModernActionBar and sendModernActionBar treat as unsupported.
     */
    private static Method SEND_ACTIONBAR_METHOD;

    static {
        boolean modern = true;
        String nms = null;
        try {
            // A versioned server package (e.g. "v1_20_R3") marks a non-modern server.
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            if (pkg.contains("v1_")) {
                modern = false;
                // Keeps the last package segment, so "org.bukkit.craftbukkit.v1_20_R3" yields
                // "v1_20_R3".
                nms = pkg.substring(pkg.lastIndexOf('.') + 1);
            }
        } catch (Throwable ignored) {
            // Fall back to the modern branch when version detection fails.
        }
        MODERN_SERVER = modern;
        NMS_VERSION = nms;

        try {
            SEND_ACTIONBAR_METHOD = Player.class.getMethod("sendActionBar", String.class);
        } catch (Throwable ignored) {
            // Leave the method unset when the server does not provide it.
        }
        DebugLogger.debug("VersionSupport -> modern={0}, nms={1}", MODERN_SERVER, NMS_VERSION);
    }

    private VersionSupport() {
    }

    public static boolean isModern() {
        return MODERN_SERVER;
    }

    public static String getNmsVersion() {
        // Null on modern servers or when detection failed.
        return NMS_VERSION;
    }

    public static boolean hasModernActionBar() {
        return SEND_ACTIONBAR_METHOD != null;
    }

    public static boolean sendModernActionBar(Player player, String msg) {
        if (SEND_ACTIONBAR_METHOD == null) {
            return false;
        }
        try {
            // Any failure here, including a null player, is caught and reported as false.
            SEND_ACTIONBAR_METHOD.invoke(player, msg);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
