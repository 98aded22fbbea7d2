// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

/** A player on the proxy; as a message sink it is the player's client. */
public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {
    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
