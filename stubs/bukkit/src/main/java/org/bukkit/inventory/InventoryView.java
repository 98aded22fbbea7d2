// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An inventory open for a player. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
