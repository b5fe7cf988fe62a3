package net.evmetor.resolver;

import java.util.Locale;

import org.bukkit.Sound;

/**
 * Finds the Sound for a configured name. Case, dots, dashes and spaces do not matter, so
 * "entity.player.levelup" and "ENTITY_PLAYER_LEVELUP" name the same sound.
 */
public final class SoundResolver {

    private SoundResolver() {}

    /** Returns null for a blank name or one that names no sound of this server. */
    public static Sound resolve(String name) {
        if (name == null || name.isBlank()) return null;
        // Locale.ROOT keeps upper-casing the same whatever the server's default locale is, so an
        // "i" always becomes a plain "I".
        String key = name.trim().toUpperCase(Locale.ROOT).replace('.', '_').replace('-', '_').replace(' ', '_');
        try {
            return Sound.valueOf(key);
        } catch (IllegalArgumentException e) {
            // An unknown name is not an error here; callers only ever get null.
            return null;
        }
    }
}
