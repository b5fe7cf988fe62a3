package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;

/**
 * Stand-in for the Bukkit API: the item types a player carries.
 */
public final class PlayerInventory {

    /**
     * Only which types are held, not stacks or amounts as in Bukkit.
     */
    private final Set<Material> items = EnumSet.noneOf(Material.class);

    public void addItem(ItemStack item) {
        items.add(item.getType());
    }

    public boolean contains(Material material) {
        return items.contains(material);
    }
}
