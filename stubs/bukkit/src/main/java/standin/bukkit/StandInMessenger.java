// Part of the stand-in Paper server: plugin-message channels.
package standin.bukkit;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Outgoing channels per plug-in, and the listeners of incoming ones. */
final class StandInMessenger implements Messenger {
    private record Channel(Plugin plugin, String channel) {
    }

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final Set<Channel> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names go unchecked here, while Bukkit's messenger rejects names that are not
        // namespaced or are too long.
        outgoing.add(new Channel(plugin, channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Channel(plugin, channel));
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Channel(plugin, channel));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // An identical second registration is kept and doubles delivery here, while Bukkit's
        // messenger throws IllegalArgumentException for a registration that already exists.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(in -> in.plugin() == plugin && in.channel().equals(channel));
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming in : incoming) {
            if (in.channel().equals(channel)) {
                try {
                    in.listener().onPluginMessageReceived(channel, source, message.clone());
                } catch (RuntimeException e) {
                    in.plugin().getLogger().log(Level.SEVERE, "Could not pass incoming plugin message on " + channel, e);
                }
            }
        }
    }
}
