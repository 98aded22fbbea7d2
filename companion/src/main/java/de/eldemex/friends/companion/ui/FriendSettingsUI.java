/*
 * Builds the four-row settings inventory: a cyan glass border, four toggles in row 1 that show the
 * current values from SettingsData, and a back arrow in row 2. The inventory is opened through the
 * scheduler. The slot constants are public because FriendUIListener maps clicks on these same
 * slots back to setting keys.
 */
package de.eldemex.friends.companion.ui;

import de.eldemex.friends.companion.CompanionConfigManager;
import de.eldemex.friends.companion.FriendsCompanionPlugin;
import de.eldemex.friends.companion.PluginMessagingHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Erstellt und öffnet das Einstellungs-Inventar.
 *
 * Layout (36 Slots / 4 Reihen):
 *   Reihe 0: Rahmen
 *   Reihe 1: Spieleroptionen  (Anfragen · Benachrichtigungen · Nachrichten · Server-Wechsel)
 *   Reihe 2: Zurück-Schaltfläche
 *   Reihe 3: Rahmen
 */
public class FriendSettingsUI {

    /**
     * Four rows of nine slots.
     */
    private static final int SIZE = 36;

    // Slot-Positionen
    public static final int SLOT_REQUESTS         = 10;
    /**
     * Toggles sit in row 1 at columns 1, 3, 5 and 7. The back arrow (22) sits at row 2, column 4,
     * the middle of that row.
     */
    public static final int SLOT_NOTIFICATIONS    = 12;
    public static final int SLOT_MESSAGES         = 14;
    public static final int SLOT_SERVER_SWITCH    = 16;
    public static final int SLOT_BACK             = 22;

    private static final Material BORDER = Material.CYAN_STAINED_GLASS_PANE;

    /**
     * The listener compares view titles with this string using equals, so cfg.settingsTitle() must
     * return exactly this text for settings clicks to be recognised.
     */
    public static final String TITLE = "§9§lSettings §8│ §7Friends";

    /**
     * Öffnet die Einstellungs-GUI für den angegebenen Spieler.
     *
     * @param plugin   Plugin-Instanz (für Scheduler)
     * @param cfg      Konfigurationsmanager
     * @param player   Spieler für den das Inventar geöffnet wird
     * @param settings Vorgeladene Einstellungsdaten
     */
    public static void open(FriendsCompanionPlugin plugin, CompanionConfigManager cfg, Player player,
                            PluginMessagingHandler.SettingsData settings) {
        String title = cfg.settingsTitle();
        Inventory inv = Bukkit.createInventory(null, SIZE, title);

        ItemStack pane = FriendListUI.makeItem(BORDER, cfg.settingsBorderName(), null);
        for (int i = 0; i < SIZE; i++) {
            int row = i / 9;
            int col = i % 9;
            // Rows 0 and 3 plus the edge columns are glass. The rest of rows 1 and 2 stays empty
            // apart from the toggles and the back arrow.
            if (row == 0 || row == 3 || col == 0 || col == 8) inv.setItem(i, pane);
        }

        inv.setItem(SLOT_REQUESTS,      makeToggle(cfg, cfg.settingsRequestsName(),      cfg.settingsRequestsLore(),      settings.isRequestsEnabled()));
        inv.setItem(SLOT_NOTIFICATIONS, makeToggle(cfg, cfg.settingsNotificationsName(), cfg.settingsNotificationsLore(), settings.isNotificationsEnabled()));
        inv.setItem(SLOT_MESSAGES,      makeToggle(cfg, cfg.settingsMessagesName(),      cfg.settingsMessagesLore(),      settings.isMessagesEnabled()));
        inv.setItem(SLOT_SERVER_SWITCH, makeToggle(cfg, cfg.settingsServerSwitchName(),  cfg.settingsServerSwitchLore(),  settings.isServerSwitchEnabled()));
        inv.setItem(SLOT_BACK, FriendListUI.makeItem(Material.ARROW, cfg.settingsBackName(), Arrays.asList(cfg.settingsBackLore())));

        // Deferred to the scheduler because the listener calls this from a CompletableFuture
        // callback in openSettings.
        Bukkit.getScheduler().runTask(plugin, () -> player.openInventory(inv));
    }

    private static ItemStack makeToggle(CompanionConfigManager cfg, String name, String description, boolean enabled) {
        // An enabled setting shows lime dye, the enabled prefix and the hint to disable. A
        // disabled setting shows red dye and the hint to enable.
        Material mat      = enabled ? Material.LIME_DYE : Material.RED_DYE;
        String   prefix   = enabled ? cfg.toggleEnabledPrefix()  : cfg.toggleDisabledPrefix();
        String   actionHint = enabled ? cfg.toggleClickDisable() : cfg.toggleClickEnable();

        List<String> lore = new ArrayList<>();
        // Each "\n" in the configured description starts a new lore line, so "A\nB" gives two
        // lines. A blank line and the action hint follow.
        for (String line : description.split("\n")) lore.add(line);
        lore.add("");
        lore.add(actionHint);

        return FriendListUI.makeItem(mat, prefix + name, lore);
    }
}
