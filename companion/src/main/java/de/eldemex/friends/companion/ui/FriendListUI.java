/*
 * Builds a six-row chest inventory that shows a player's friends as heads, 28 per page, with a
 * control bar along the bottom. The inventory is then opened through the scheduler. open clamps
 * the requested page and lays grey glass over the outer rows and columns. It fills the inner 7×4
 * area with the slice of friend names for that page. It then places the previous and next arrows
 * only when a neighbouring page exists. FriendUIListener finds its click targets through the slot
 * getters and the title prefix, so moving a slot constant moves both the item and what a click on
 * it does.
 */
package de.eldemex.friends.companion.ui;

import de.eldemex.friends.companion.CompanionConfigManager;
import de.eldemex.friends.companion.FriendsCompanionPlugin;
import de.eldemex.friends.companion.PluginMessagingHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Erstellt und öffnet das Freundesliste-Inventar.
 *
 * Layout (54 Slots / 6 Reihen):
 * Reihe 0: Rahmen (graue Glasscheiben)
 * Reihen 1–4: Freundesköpfe im Innenbereich (maximal 28 Slots / Seite)
 * Reihe 5: Steuerleiste — Zurück · Einstellungen · Seiteninfo · Schließen · Weiter
 */
public class FriendListUI {

    private static final int ROWS = 6;
    /**
     * Six rows of nine columns gives 54 slots. Bukkit chest inventories are sized in whole rows of
     * nine.
     */
    private static final int SIZE = ROWS * 9; // 54

    /** Innenbereich-Slots für Freundesköpfe (Reihen 1–4, Spalten 1–7). */
    private static final int[] CONTENT_SLOTS;

    // Navigations-Slots in der untersten Reihe
    private static final int SLOT_PREV = 46; // Zurück
    /**
     * All control slots lie in the bottom row (45–53): 46 is column 1, 48–50 are the three middle
     * columns and 52 is column 7. The border loop fills this row first and these items overwrite
     * it.
     */
    private static final int SLOT_SETTINGS = 48; // Einstellungen
    private static final int SLOT_PAGE = 49; // Seiteninfo
    private static final int SLOT_CLOSE = 50; // Schließen
    private static final int SLOT_NEXT = 52; // Weiter

    private static final Material BORDER = Material.GRAY_STAINED_GLASS_PANE;

    /**
     * The listener treats a view as the friend list when its title starts with this prefix, so the
     * configured page title must begin with it for clicks to be handled.
     */
    public static final String TITLE_PREFIX = "§9§lFriend List";

    static {
        // Row-major order, so friends fill each row left to right before moving down. Row 1 column
        // 1 is slot 10 and row 4 column 7 is slot 43, giving 28 slots in all.
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row <= 4; row++)
            for (int col = 1; col <= 7; col++)
                slots.add(row * 9 + col);
        CONTENT_SLOTS = slots.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Öffnet die Freundesliste für den angegebenen Spieler.
     *
     * @param plugin Plugin-Instanz (für Scheduler)
     * @param cfg    Konfigurationsmanager
     * @param player  Spieler für den das Inventar geöffnet wird
     * @param data    Vorgeladene Freundesdaten
     * @param page    0-basierter Seitenindex (wird auf gültigen Bereich geklammert)
     */
    public static void open(FriendsCompanionPlugin plugin, CompanionConfigManager cfg, Player player,
            PluginMessagingHandler.FriendData data, int page) {
        List<String> allFriends = data.getAllFriendNames();
        Map<String, String> onlineServers = data.getFriendServers();

        // There is always at least one page, even with no friends. For example, 0 friends gives 1
        // page, 28 gives 1 and 29 gives ceil(29/28) = 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) allFriends.size() / CONTENT_SLOTS.length));
        // Clamps into 0..totalPages-1. With 2 pages, a request for page 5 shows page 1 and a
        // request for -1 shows page 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        // The page is shown 1-based, so internal page 0 appears as "1 of N".
        String title = cfg.listTitlePage(page + 1, totalPages);
        // The inventory has no holder, so the listener can recognise it only by its title.
        Inventory inv = Bukkit.createInventory(null, SIZE, title);

        // Rahmen zeichnen (Reihe 0 und Reihe 5, sowie erste/letzte Spalte)
        ItemStack glassPane = makeItem(BORDER, cfg.listBorderName(), null);
        for (int i = 0; i < SIZE; i++) {
            int row = i / 9;
            int col = i % 9;
            // Covers the whole top and bottom rows plus the left and right edge columns, leaving
            // exactly the 28 CONTENT_SLOTS free.
            if (row == 0 || row == 5 || col == 0 || col == 8) {
                inv.setItem(i, glassPane);
            }
        }

        // Freundesköpfe setzen
        int start = page * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            // Friend index = page × 28 + slot index. For example, page 1 covers friends 28–55. The
            // loop stops as soon as the list runs out, so later slots on the last page stay empty.
            int friendIdx = start + i;
            if (friendIdx >= allFriends.size())
                break;
            String name = allFriends.get(friendIdx);
            // A friend counts as online only when the server map has an entry for the name. This
            // does not depend on whether they are on this server.
            boolean online = onlineServers.containsKey(name);
            inv.setItem(CONTENT_SLOTS[i], makeFriendHead(cfg, name, online));
        }

        // Navigationselemente in der unteren Leiste
        if (page > 0) {
            // Slot 46 keeps its glass pane on the first page, and a click there is ignored by the
            // listener.
            inv.setItem(SLOT_PREV, makeItem(Material.ARROW, cfg.listPrevName(), Arrays.asList(cfg.listPrevLore())));
        }
        // The offline count comes from the totals in the data, not from counting allFriends.
        int offline = data.getTotalFriends() - data.getOnlineFriends();
        inv.setItem(SLOT_PAGE, makeItem(
                Material.BOOK,
                cfg.listPageInfoName(page + 1, totalPages),
                Arrays.asList(
                        cfg.listPageInfoTotal(data.getTotalFriends()),
                        cfg.listPageInfoOnline(data.getOnlineFriends()),
                        cfg.listPageInfoOffline(offline))));
        inv.setItem(SLOT_SETTINGS, makeItem(
                Material.COMPARATOR, cfg.listSettingsName(), Arrays.asList(cfg.listSettingsLore())));
        inv.setItem(SLOT_CLOSE, makeItem(Material.BARRIER, cfg.listCloseName(), Arrays.asList(cfg.listCloseLore())));
        // On the last page slot 52 keeps its glass pane, matching the listener's own last-page
        // check.
        if (page < totalPages - 1) {
            inv.setItem(SLOT_NEXT, makeItem(Material.ARROW, cfg.listNextName(), Arrays.asList(cfg.listNextLore())));
        }

        // Opening is deferred to a scheduler task because open may be called from a
        // CompletableFuture callback in FriendUIListener.openList.
        Bukkit.getScheduler().runTask(plugin, () -> player.openInventory(inv));
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    private static ItemStack makeFriendHead(CompanionConfigManager cfg, String name, boolean online) {
        // Offline friends get a plain skeleton skull with a grey name and the offline status line.
        // No player lookup is done for them.
        if (!online) {
            ItemStack skeleton = new ItemStack(Material.SKELETON_SKULL);
            ItemMeta skMeta = skeleton.getItemMeta();
            if (skMeta != null) {
                skMeta.setDisplayName("§7" + name);
                skMeta.setLore(Arrays.asList(cfg.friendOfflineStatus()));
                skeleton.setItemMeta(skMeta);
            }
            return skeleton;
        }
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta == null)
            return skull;

        // Online friends are taken from this server when they are here. Otherwise the head falls
        // back to an offline-player lookup by name, which covers friends online elsewhere.
        Player onlinePlayer = Bukkit.getPlayerExact(name);
        if (onlinePlayer != null) {
            meta.setOwningPlayer(onlinePlayer);
        } else {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(name));
        }

        meta.setDisplayName("§a§l" + name);
        meta.setLore(Arrays.asList(cfg.friendOnlineStatus()));
        skull.setItemMeta(meta);
        return skull;
    }

    /**
     * Package-private so FriendSettingsUI can share it. When the item has no meta, the bare item
     * is returned. A null lore leaves the lore unset, which is how the border panes are built.
     */
    static ItemStack makeItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        meta.setDisplayName(name);
        if (lore != null)
            meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    // Slot-Konstanten für den Listener
    public static int getSlotPrev() {
        return SLOT_PREV;
    }

    public static int getSlotNext() {
        return SLOT_NEXT;
    }

    public static int getSlotSettings() {
        return SLOT_SETTINGS;
    }

    public static int getSlotClose() {
        return SLOT_CLOSE;
    }

    /**
     * The listener divides the friend count by this (28) to find the last page.
     */
    public static int getContentSlotCount() {
        return CONTENT_SLOTS.length;
    }
}
