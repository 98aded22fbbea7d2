// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
