// Part of the stand-in Paper server: the item meta that ItemStack hands out.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Display name and lore; a player head's meta also keeps its owner. */
public class StandInItemMeta implements ItemMeta, Cloneable {
    private String displayName;
    private List<String> lore;

    public static StandInItemMeta forType(Material type) {
        // Only PLAYER_HEAD gets skull meta here, while Bukkit also hands out other meta subtypes,
        // such as skull meta for wall heads, and null for air.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    public StandInItemMeta copy() {
        try {
            return (StandInItemMeta) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    static final class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
