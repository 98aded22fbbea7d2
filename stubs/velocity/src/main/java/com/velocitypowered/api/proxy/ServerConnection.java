// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to a backend server; as a message sink it is that backend. */
public interface ServerConnection extends ChannelMessageSource, ChannelMessageSink {
    RegisteredServer getServer();

    ServerInfo getServerInfo();

    Player getPlayer();
}
