// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
