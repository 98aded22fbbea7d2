package de.eldemex.friends.companion.ui;

import de.eldemex.friends.companion.CompanionConfigManager;
import de.eldemex.friends.companion.FriendsCompanionPlugin;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /friendui: opens the friend list, or with "settings" the settings GUI.
 */
public class FriendUICommand implements CommandExecutor, TabCompleter {

    /**
     * Used both to match the argument, ignoring case, and as the only tab completion.
     */
    private static final String SETTINGS = "settings";

    private final FriendUIListener       uiListener;
    private final CompanionConfigManager cfg;

    public FriendUICommand(FriendsCompanionPlugin plugin, FriendUIListener uiListener, CompanionConfigManager cfg) {
        this.uiListener = uiListener;
        this.cfg        = cfg;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The GUIs are inventories, so only players can open them.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(cfg.msgPlayerOnly());
            return true;
        }

        if (args.length == 0) {
            // With no arguments the list opens on its first page, index 0.
            uiListener.openList(player, 0);
        } else if (SETTINGS.equalsIgnoreCase(args[0])) {
            uiListener.openSettings(player);
        } else {
            // Any other first argument is rejected, and extra arguments after "settings" are
            // ignored.
            player.sendMessage(cfg.msgUnknownSubcommand());
        }
        // Always handled here, so Bukkit never adds the usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument has a choice; the typed prefix narrows it, ignoring case.
        if (args.length == 1 && SETTINGS.startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of(SETTINGS);
        }
        return List.of();
    }
}
