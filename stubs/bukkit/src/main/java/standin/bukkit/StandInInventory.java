// Part of the stand-in Paper server: an inventory made by Bukkit.createInventory.
package standin.bukkit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Slots and the title its views show. */
public final class StandInInventory implements Inventory {
    private final String title;
    private final ItemStack[] items;

    StandInInventory(int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 up to 54, not " + size);
        }
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }
}
