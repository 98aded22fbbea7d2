// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
