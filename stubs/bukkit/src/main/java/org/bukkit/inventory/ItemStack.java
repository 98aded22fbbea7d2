// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.bukkit.StandInItemMeta;

public class ItemStack {
    private final Material type;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy: changes count only once handed back through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? StandInItemMeta.forType(type) : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).copy();
        return true;
    }
}
