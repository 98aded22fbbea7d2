// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.command;

/** A command declared in a plugin.yml; the server calls its executor and tab completer. */
public final class PluginCommand extends Command {
    private volatile CommandExecutor executor;
    private volatile TabCompleter tabCompleter;

    /** Public here (not in Bukkit) because the stand-in's JavaPlugin makes these from another package. */
    public PluginCommand(String name) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        // Null stays null here; Bukkit falls back to the owning plug-in.
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }
}
