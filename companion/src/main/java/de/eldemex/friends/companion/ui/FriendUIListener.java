/*
 * Handles clicks and closes on the friend list and settings screens, telling them apart only by
 * view title: a prefix match for the list and an exact match for settings. Clicks on either screen
 * are cancelled and the raw slot is mapped to an action. playerPages remembers each player's list
 * page across the list, settings and back sequence, and is cleared once the player ends up in
 * another view. Friend data comes from the messaging handler's cache or an asynchronous fetch.
 * Setting changes are sent through the same handler.
 */
package de.eldemex.friends.companion.ui;

import de.eldemex.friends.companion.CompanionConfigManager;
import de.eldemex.friends.companion.FriendsCompanionPlugin;
import de.eldemex.friends.companion.PluginMessagingHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Listener für Interaktionen mit den Freundesliste- und Einstellungs-Inventaren.
 */
public class FriendUIListener implements Listener {

    private final FriendsCompanionPlugin   plugin;
    private final PluginMessagingHandler   messaging;
    private final CompanionConfigManager   cfg;

    /** Speichert die derzeit angezeigte Seite jedes Spielers. */
    private final Map<UUID, Integer> playerPages = new HashMap<>();

    public FriendUIListener(FriendsCompanionPlugin plugin, PluginMessagingHandler messaging, CompanionConfigManager cfg) {
        this.plugin    = plugin;
        this.messaging = messaging;
        this.cfg       = cfg;
    }

    // ── Klick-Handler ─────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only player clicks are handled.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String title = event.getView().getTitle();

        if (title.startsWith(FriendListUI.TITLE_PREFIX)) {
            // The click is cancelled for any slot in the view, including the player's own
            // inventory. Those clicks have raw slots of 54 and up, so they match no action.
            event.setCancelled(true);
            handleListClick(player, event.getRawSlot(), title);
        } else if (FriendSettingsUI.TITLE.equals(title)) {
            event.setCancelled(true);
            handleSettingsClick(player, event.getRawSlot());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // The page is kept while switching between list and settings so Back can return to the
        // same page; closing into any other view forgets it. The view that follows the closed one
        // is open by the next tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            String title = player.getOpenInventory().getTitle();
            if (!title.startsWith(FriendListUI.TITLE_PREFIX) && !FriendSettingsUI.TITLE.equals(title)) {
                playerPages.remove(player.getUniqueId());
            }
        });
    }

    // ── Listenklick-Logik ─────────────────────────────────────────────────────

    private void handleListClick(Player player, int slot, String title) {
        // Falls back to page 0 when nothing is stored for the player.
        int page = playerPages.getOrDefault(player.getUniqueId(), 0);

        if (slot == FriendListUI.getSlotPrev()) {
            // Matches the arrow shown only above page 0, so a click at this slot on the first page
            // does nothing.
            if (page > 0) openList(player, page - 1);

        } else if (slot == FriendListUI.getSlotNext()) {
            PluginMessagingHandler.FriendData data = messaging.getCachedData(player.getUniqueId());
            // Without cached data the next click is ignored.
            if (data == null) return;
            // The last page index is ceil(friends / 28) − 1. For example, 29 friends gives 1, and
            // 0 friends gives -1, so no next page is opened.
            int maxPage = (int) Math.ceil((double) data.getAllFriendNames().size() / FriendListUI.getContentSlotCount()) - 1;
            if (page < maxPage) openList(player, page + 1);

        } else if (slot == FriendListUI.getSlotSettings()) {
            // The stored page is kept, so the settings Back button returns to it.
            openSettings(player);

        } else if (slot == FriendListUI.getSlotClose()) {
            // Closing fires onInventoryClose, which forgets the stored page.
            player.closeInventory();
        }
    }

    // ── Einstellungs-Klick-Logik ──────────────────────────────────────────────

    private void handleSettingsClick(Player player, int slot) {
        // Reopens the list at the remembered page, and openList stores it again.
        if (slot == FriendSettingsUI.SLOT_BACK) {
            openList(player, playerPages.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // Turns the clicked slot into the key sent to the messaging handler. Any other slot, such
        // as border, empty or player-inventory slots, ends here.
        String settingType = switch (slot) {
            case FriendSettingsUI.SLOT_REQUESTS      -> "REQUESTS";
            case FriendSettingsUI.SLOT_NOTIFICATIONS  -> "NOTIFICATIONS";
            case FriendSettingsUI.SLOT_MESSAGES       -> "MESSAGES";
            case FriendSettingsUI.SLOT_SERVER_SWITCH  -> "SERVER_SWITCH";
            default -> null;
        };
        if (settingType == null) return;

        // Neuen Wert explizit aus dem aktuellen Einstellungsstand ermitteln (kein Toggle auf Display-Item)
        PluginMessagingHandler.SettingsData current =
                messaging.getSettingsData(player).getNow(null);
        // getNow(null) returns null while the settings future is still pending, so a click before
        // loading finishes shows a message instead of waiting.
        if (current == null) {
            player.sendMessage(cfg.msgSettingsLoading());
            return;
        }
        // The new value is the negation of the stored setting. The default branch is never reached
        // because settingType is one of the four keys at this point.
        boolean newValue = switch (settingType) {
            case "REQUESTS"      -> !current.isRequestsEnabled();
            case "NOTIFICATIONS" -> !current.isNotificationsEnabled();
            case "MESSAGES"      -> !current.isMessagesEnabled();
            case "SERVER_SWITCH" -> !current.isServerSwitchEnabled();
            default              -> false;
        };

        // The value goes out as the text "true" or "false".
        messaging.sendUpdateSetting(player, settingType, String.valueOf(newValue));

        // Inventar sofort mit dem optimistischen Zustand aktualisieren
        PluginMessagingHandler.SettingsData updated = current.withUpdate(settingType, String.valueOf(newValue));
        // Reopening replaces the current view with another settings view, so the close handler
        // keeps the stored page.
        FriendSettingsUI.open(plugin, cfg, player, updated);
    }

    // ── Öffentliche Hilfsmethoden ─────────────────────────────────────────────

    /**
     * Öffnet die Freundesliste für den Spieler auf der angegebenen (0-basierten) Seite.
     */
    public void openList(Player player, int page) {
        // The page is stored before any loading, so Back and the page buttons see it even when the
        // list opens asynchronously.
        playerPages.put(player.getUniqueId(), page);
        PluginMessagingHandler.FriendData cached = messaging.getCachedData(player.getUniqueId());
        if (cached != null) {
            FriendListUI.open(plugin, cfg, player, cached, page);
        } else {
            player.sendMessage(cfg.msgLoadingFriends());
            // On a cache miss, the player gets a loading message and the data is fetched. On
            // failure, only an error message is sent and no inventory opens.
            messaging.getFriendData(player).thenAccept(data ->
                    FriendListUI.open(plugin, cfg, player, data, page)
            ).exceptionally(ex -> {
                player.sendMessage(cfg.msgLoadingError());
                return null;
            });
        }
    }

    /**
     * Öffnet die Einstellungs-GUI für den Spieler.
     */
    public void openSettings(Player player) {
        // Settings are always requested through the messaging handler rather than a local cache. A
        // failure is reported to the player as a message.
        messaging.getSettingsData(player).thenAccept(settings ->
                FriendSettingsUI.open(plugin, cfg, player, settings)
        ).exceptionally(ex -> {
            player.sendMessage(cfg.msgSettingsError());
            return null;
        });
    }
}
