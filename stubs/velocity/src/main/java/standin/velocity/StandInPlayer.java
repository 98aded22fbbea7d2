// Stand-in for a player on the Velocity proxy (part of the stand-in proxy).
package standin.velocity;

import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A player: holds the permissions granted to it and has one backend connection at a time.
 */
public final class StandInPlayer extends Recipient implements Player {
    /** A plugin message as it arrived at one end of a connection. */
    public record PluginMessage(String channel, byte[] data) {
    }

    private final StandInProxy proxy;
    private final String username;
    private final UUID uniqueId;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile Connection connection;

    StandInPlayer(StandInProxy proxy, String username, UUID uniqueId) {
        this.proxy = proxy;
        this.username = username;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void grant(String permission) {
        permissions.add(permission);
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(connection);
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
        return () -> connect((StandInServer) server);
    }

    void connect(StandInServer server) {
        // Switches at once, without the ServerPreConnectEvent Velocity fires first, so listeners
        // cannot deny or redirect the connection here.
        Connection previous = connection;
        connection = new Connection(server);
        proxy.getEventManager().fire(new ServerConnectedEvent(this, server,
                previous == null ? null : previous.server));
    }

    /** A plugin message for this player's client, which has no use for it here. */
    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        // Velocity forwards this to the client; here the message is dropped but still reported as
        // sent.
        return true;
    }

    /** The client sends a plugin message towards its backend. */
    public void sendFromClient(String channel, byte[] data) {
        Connection target = connection;
        if (target != null) {
            proxy.relay(this, target, MinecraftChannelIdentifier.from(channel), data);
        }
    }

    /** This player's connection to one backend server. */
    public final class Connection implements ServerConnection {
        private final StandInServer server;
        private final List<PluginMessage> backendInbox = Collections.synchronizedList(new ArrayList<>());

        private Connection(StandInServer server) {
            this.server = server;
        }

        @Override
        public RegisteredServer getServer() {
            return server;
        }

        @Override
        public ServerInfo getServerInfo() {
            return server.getServerInfo();
        }

        @Override
        public Player getPlayer() {
            return StandInPlayer.this;
        }

        /** A plugin message for the backend server. */
        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            backendInbox.add(new PluginMessage(identifier.getId(), data.clone()));
            StandInServer.Backend backend = server.backend();
            if (backend != null) {
                backend.receive(StandInPlayer.this, identifier.getId(), data.clone());
            }
            return true;
        }

        /** What the backend received over this connection, oldest first. */
        public List<PluginMessage> backendInbox() {
            synchronized (backendInbox) {
                return new ArrayList<>(backendInbox);
            }
        }

        /** The backend sends a plugin message towards the player's client. */
        public void sendFromBackend(String channel, byte[] data) {
            proxy.relay(this, StandInPlayer.this, MinecraftChannelIdentifier.from(channel), data);
        }
    }

    /** The connection as the stand-in type, for reading what the backend received. */
    public Connection connection() {
        return connection;
    }
}
