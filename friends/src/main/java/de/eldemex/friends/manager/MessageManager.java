/*
 * Remembers, for each receiving player, the UUID of whoever last messaged them, in a concurrent
 * map. A new setLastSender call replaces the earlier entry, and getLastSender returns null when
 * none is recorded.
 */
package de.eldemex.friends.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MessageManager {
    private final Map<UUID, UUID> lastMessageSender = new ConcurrentHashMap<>();

    public void setLastSender(UUID receiver, UUID sender) {
        lastMessageSender.put(receiver, sender);
    }

    public UUID getLastSender(UUID player) {
        return lastMessageSender.get(player);
    }

    public boolean hasLastSender(UUID player) {
        return lastMessageSender.containsKey(player);
    }

    public void removeLastSender(UUID player) {
        lastMessageSender.remove(player);
    }
}
