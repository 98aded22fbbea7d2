/*
 * Reads display strings and numbers from the plugin's Bukkit config, turning '&' color codes into
 * '§' and filling {key} tokens with supplied values. Each named getter maps to one fixed path
 * under ui.list, ui.settings, messages or placeholders and delegates to get(path), get(path,
 * pairs...) or getInt. The config object is fetched from the plugin on every call, so nothing is
 * cached here. The constructor writes the bundled default config to disk before any getter can
 * run.
 */
package de.eldemex.friends.companion;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds the plugin config and exposes convenience getters used by PlaceholderAPI and the GUI.
 */
public class CompanionConfigManager {
    /**
     * Only used to reach the plugin's current configuration.
     */
    private final FriendsCompanionPlugin plugin;

    /**
     * saveDefaultConfig copies the bundled config.yml into the data folder only when no file
     * exists there yet, so an edited config is never overwritten.
     */
    public CompanionConfigManager(FriendsCompanionPlugin plugin) {
        this.plugin = plugin;
        // Ensure resource exists
        plugin.saveDefaultConfig();
    }

    /**
     * Fetched per call rather than stored, so after the plugin reloads its config the getters see
     * the new values.
     */
    private FileConfiguration cfg() { return plugin.getConfig(); }

    // Generic accessors
    public String get(String path) {
        // An absent path never yields null: it gives a red text naming the path, e.g. "§cMissing:
        // ui.list.title", so a missing key shows up visibly in the GUI or chat.
        String raw = cfg().getString(path, "§cMissing: " + path);
        // Every '&' becomes '§', including an ampersand meant as plain text.
        return raw.replace('&','§');
    }
    /**
     * Replacements are read in pairs, key then value, and each key is matched as {key}; e.g.
     * get("ui.list.title_page", "page", "2", "total", "5") on "Page {page}/{total}" gives "Page
     * 2/5". A trailing key without a value is ignored because the loop stops once i+1 reaches the
     * length.
     */
    public String get(String path, String... replacements) {
        String s = get(path);
        for (int i=0;i+1<replacements.length;i+=2) {
            // Values are inserted after color conversion, so '&' inside a value stays as is, and a
            // value that contains another {token} can be replaced again by a later pair.
            s = s.replace("{" + replacements[i] + "}", replacements[i+1]);
        }
        return s;
    }
    /**
     * fallback is returned when the path is absent from the config.
     */
    public int getInt(String path, int fallback) {
        return cfg().getInt(path, fallback);
    }

    // UI: list
    public String listTitle() { return get("ui.list.title"); }
    /**
     * Numbers are passed as decimal strings to fill {page} and {total}; the other numeric getters
     * below work the same way.
     */
    public String listTitlePage(int page, int total) { return get("ui.list.title_page", "page", String.valueOf(page), "total", String.valueOf(total)); }
    public String listBorderName() { return get("ui.list.border_name"); }
    public String friendOnlineStatus() { return get("ui.list.friend_online_status"); }
    /**
     * The server name is inserted verbatim into the {server} token.
     */
    public String friendOnlineServer(String server) { return get("ui.list.friend_online_server", "server", server); }
    public String friendOnlineBadge() { return get("ui.list.friend_online_badge"); }
    public String friendOfflineStatus() { return get("ui.list.friend_offline_status"); }
    public String friendOfflineBadge() { return get("ui.list.friend_offline_badge"); }
    public String listPrevName() { return get("ui.list.prev_name"); }
    public String listPrevLore() { return get("ui.list.prev_lore"); }
    public String listNextName() { return get("ui.list.next_name"); }
    public String listNextLore() { return get("ui.list.next_lore"); }
    public String listCloseName() { return get("ui.list.close_name"); }
    public String listCloseLore() { return get("ui.list.close_lore"); }
    public String listSettingsName() { return get("ui.list.settings_name"); }
    public String listSettingsLore() { return get("ui.list.settings_lore"); }
    public String listPageInfoName(int page, int total) { return get("ui.list.page_info_name", "page", String.valueOf(page), "total", String.valueOf(total)); }
    public String listPageInfoTotal(int total) { return get("ui.list.page_info_total", "total", String.valueOf(total)); }
    public String listPageInfoOnline(int online) { return get("ui.list.page_info_online", "online", String.valueOf(online)); }
    public String listPageInfoOffline(int offline) { return get("ui.list.page_info_offline", "offline", String.valueOf(offline)); }

    // UI: settings
    public String settingsTitle() { return get("ui.settings.title"); }
    public String settingsBorderName() { return get("ui.settings.border_name"); }
    public String settingsBackName() { return get("ui.settings.back_name"); }
    public String settingsBackLore() { return get("ui.settings.back_lore"); }
    public String toggleEnabledPrefix() { return get("ui.settings.toggle_enabled_prefix"); }
    public String toggleDisabledPrefix() { return get("ui.settings.toggle_disabled_prefix"); }
    public String toggleClickEnable() { return get("ui.settings.toggle_click_enable"); }
    public String toggleClickDisable() { return get("ui.settings.toggle_click_disable"); }
    public String settingsRequestsName() { return get("ui.settings.requests_name"); }
    public String settingsRequestsLore() { return get("ui.settings.requests_lore"); }
    public String settingsNotificationsName() { return get("ui.settings.notifications_name"); }
    public String settingsNotificationsLore() { return get("ui.settings.notifications_lore"); }
    public String settingsMessagesName() { return get("ui.settings.messages_name"); }
    public String settingsMessagesLore() { return get("ui.settings.messages_lore"); }
    public String settingsServerSwitchName() { return get("ui.settings.server_switch_name"); }
    public String settingsServerSwitchLore() { return get("ui.settings.server_switch_lore"); }

    // Messages
    public String msgPlayerOnly() { return get("messages.player_only"); }
    public String msgUnknownSubcommand() { return get("messages.unknown_subcommand"); }
    public String msgLoadingFriends() { return get("messages.loading_friends"); }
    public String msgLoadingSettings() { return get("messages.loading_settings"); }
    public String msgLoadingError() { return get("messages.loading_error"); }
    public String msgSettingsError() { return get("messages.settings_error"); }
    public String msgSettingsLoading() { return get("messages.settings_loading"); }

    // Placeholders
    public int placeholderOnlineRollSeconds() { return Math.max(1, getInt("placeholders.online_roll_seconds", 5)); }
    /**
     * Shown by the online_roll and online_<x> placeholders when the player has no online friends.
     */
    public String placeholderNoOnlineFriendsText() { return get("placeholders.no_online_friends_text"); }
}
