package de.eldemex.friends.example;

import java.io.IOException;
import java.nio.file.Path;

import standin.bukkit.StandInServer;
import standin.velocity.StandInPlayer;
import standin.velocity.StandInProxy;

/**
 * The stand-in proxy with the Friends plug-in, and one stand-in Paper backend with PlaceholderAPI
 * and FriendsCompanion that serves both proxy servers, lobby and survival. Plugin messages pass
 * between a player's proxy connection and the backend both ways, as over a real connection.
 */
public final class Network implements AutoCloseable {
    public final StandInProxy proxy;
    public final StandInServer backend;

    /** Data go to directory/proxy and directory/backend; the named backend plug-ins are left out. */
    public Network(Path directory, String... withoutBackendPlugins) throws IOException {
        // Each side gets its own subdirectory, so proxy and backend data never share files.
        proxy = new StandInProxy(directory.resolve("proxy"));
        backend = new StandInServer(directory.resolve("backend"));
        // Both proxy servers forward to the same backend, so a switch keeps the player on one
        // backend.
        for (String server : new String[] {"lobby", "survival"}) {
            proxy.registerServer(server).setBackend((player, channel, data) -> {
                // A message for a player who is not on the backend is dropped without error.
                org.bukkit.entity.Player target = backend.getPlayer(player.getUniqueId());
                if (target != null) {
                    backend.getMessenger().dispatchIncomingMessage(target, channel, data);
                }
            });
        }
        // Backend replies travel back through the player's current proxy connection. They are
        // dropped when that player is not on the proxy.
        backend.setOutbound((player, channel, data) -> proxy.getPlayer(player.getUniqueId())
                .map(StandInPlayer.class::cast).map(StandInPlayer::connection)
                .ifPresent(connection -> connection.sendFromBackend(channel, data)));
        // The proxy starts, initialising the Friends plug-in, before the backend plug-ins load.
        proxy.start();
        backend.loadPlugins(withoutBackendPlugins);
    }

    /** The player logs in at the proxy, which connects them to the server and so to the backend. */
    public StandInPlayer join(String name, String server) {
        StandInPlayer player = proxy.join(name, server);
        // The backend player gets the proxy's name and UUID. backendPlayer finds backend players
        // by that UUID.
        backend.join(player.getUsername(), player.getUniqueId());
        return player;
    }

    public void quit(String name) {
        // The backend leaves first because backendPlayer resolves the UUID through proxyPlayer,
        // which throws once the player has left the proxy.
        backend.quit(backendPlayer(name));
        proxy.quit(proxyPlayer(name));
    }

    public StandInPlayer proxyPlayer(String name) {
        // Throws IllegalArgumentException when no player of that name is on the proxy.
        return (StandInPlayer) proxy.getPlayer(name).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    public standin.bukkit.StandInPlayer backendPlayer(String name) {
        // Null when the player is on the proxy but was never joined on the backend.
        return (standin.bukkit.StandInPlayer) backend.getPlayer(proxyPlayer(name).getUniqueId());
    }

    @Override
    public void close() throws InterruptedException {
        // Shutdown runs in reverse of start: backend first, then proxy.
        backend.shutdown();
        proxy.shutdown();
    }
}
