/*
 * Turns a Bukkit configuration section into a Conditions by filling one Builder group by group and
 * then building it. A missing section gives the shared Conditions.none() instance. Each loader
 * touches the Builder only when its key is present and usable, so absent keys keep the Builder
 * defaults. Unknown game mode and material names are dropped without notice.
 */
package net.evmetor.conditions;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.evmetor.util.ConfigValueReader;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class ConditionsLoader {

    private ConditionsLoader() {}

    public static Conditions load(ConfigurationSection sec) {

        // Only a null section returns none(); an empty but present section builds a separate
        // object with every check off.
        if (sec == null) return Conditions.none();

        Conditions.Builder b = Conditions.builder();

        loadPermissions(sec, b);
        loadWorlds(sec, b);
        loadArgs(sec, b);
        loadCooldown(sec, b);
        loadOnline(sec, b);
        loadChance(sec, b);
        loadGamemode(sec, b);
        loadItems(sec, b);

        return b.build();
    }

    private static void loadPermissions(
            ConfigurationSection sec,
            Conditions.Builder b) {

        // Any "!" prefix is passed through unchanged, and the Conditions constructor turns it into
        // negation. An empty string sets no permission.
        String perm = sec.getString("permission");
        if (perm != null && !perm.isEmpty())
            b.permission(perm);

        List<String> any =
                sec.getStringList("any-permissions");

        if (!any.isEmpty())
            b.anyPermissions(any);

        List<String> all =
                sec.getStringList("all-permissions");

        if (!all.isEmpty())
            b.allPermissions(all);
    }

    /**
     * Reads the "worlds" value through ConfigValueReader rather than the section API. Whitelist
     * and blacklist come from its child entries, and each name passed to the callback is
     * lowercased.
     */
    private static void loadWorlds(
            Object sec,
            Conditions.Builder b) {

        Object worlds =
                ConfigValueReader.get(sec, "worlds");

        if (worlds == null) return;

        Object wlObj =
                ConfigValueReader.get(worlds, "whitelist");

        Set<String> wl = new HashSet<>();

        ConfigValueReader.readStringList(
                wlObj,
                s -> wl.add(
                        s.toLowerCase(Locale.ROOT)));

        if (!wl.isEmpty())
            b.whitelistWorlds(wl);

        Object blObj =
                ConfigValueReader.get(worlds, "blacklist");

        Set<String> bl = new HashSet<>();

        ConfigValueReader.readStringList(
                blObj,
                s -> bl.add(
                        s.toLowerCase(Locale.ROOT)));

        if (!bl.isEmpty())
            b.blacklistWorlds(bl);
    }

    private static void loadArgs(
            ConfigurationSection sec,
            Conditions.Builder b) {

        // Only keys that are present replace the -1 default. A configured negative value also
        // means the bound is not checked.
        if (sec.isSet("min-args"))
            b.minArgs(sec.getInt("min-args"));

        if (sec.isSet("max-args"))
            b.maxArgs(sec.getInt("max-args"));

        if (sec.isSet("exact-args"))
            b.exactArgs(sec.getInt("exact-args"));
    }

    private static void loadCooldown(
            ConfigurationSection sec,
            Conditions.Builder b) {

        if (sec.isSet("cooldown-ms"))
            b.cooldownMs(sec.getLong("cooldown-ms"));
    }

    private static void loadOnline(
            ConfigurationSection sec,
            Conditions.Builder b) {

        // Only true is passed on; false or absent leaves the default.
        if (sec.getBoolean("require-online", false))
            b.requireOnline(true);
    }

    private static void loadChance(
            ConfigurationSection sec,
            Conditions.Builder b) {

        // Values outside [0, 1] are clamped when the Conditions is built.
        if (sec.isSet("chance"))
            b.chance(sec.getDouble("chance"));
    }

    private static void loadGamemode(
            ConfigurationSection sec,
            Conditions.Builder b) {

        List<String> gm =
                sec.getStringList("gamemodes");

        if (gm.isEmpty()) return;

        Set<GameMode> set = new HashSet<>();

        // Unknown game mode names are skipped
        for (String s : gm) {
            try {
                // toUpperCase uses the default locale. For example "creative" becomes CREATIVE,
                // while a null entry or "god" throws and is skipped.
                set.add(GameMode.valueOf(s.toUpperCase()));
            } catch (Exception ignored) {}
        }

        // If every listed name was unknown, no game mode check is set at all, so every game mode
        // passes.
        if (!set.isEmpty())
            b.gamemodes(set);
    }

    private static void loadItems(
            ConfigurationSection sec,
            Conditions.Builder b) {

        // For example "diamond_sword" becomes DIAMOND_SWORD. An unknown name adds no item check.
        if (sec.isSet("item-in-hand")) {
            Material mat =
                    parseMaterial(
                            sec.getString("item-in-hand"));

            if (mat != null)
                b.hand(mat);
        }

        if (sec.isSet("inventory-contains")) {
            Material mat =
                    parseMaterial(
                            sec.getString("inventory-contains"));

            if (mat != null)
                b.inventoryContains(mat);
        }
    }

    /**
     * Returns null for null, empty or unknown names so the callers can skip the check.
     */
    private static Material parseMaterial(String s) {

        if (s == null || s.isEmpty()) return null;

        try {
            return Material.valueOf(s.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
