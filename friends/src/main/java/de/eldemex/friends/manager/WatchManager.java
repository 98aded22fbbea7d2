package de.eldemex.friends.manager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages "watch" relationships between admins and targeted players.
 */
public class WatchManager {

    /** Maps admin UUID to the set of player UUIDs they are watching. */
    private final Map<UUID, Set<UUID>> watchList = new ConcurrentHashMap<>();

    /** Adds a watch of adminUUID on targetUUID. */
    public void addWatch(UUID adminUUID, UUID targetUUID) {
        // The concurrent key set lets add and remove run without locking the outer map.
        // computeIfAbsent ensures only one set is created per admin.
        watchList.computeIfAbsent(adminUUID, k -> ConcurrentHashMap.newKeySet())
                .add(targetUUID);
    }

    /** Removes a watch. Returns true if the entry existed. */
    public boolean removeWatch(UUID adminUUID, UUID targetUUID) {
        Set<UUID> watched = watchList.get(adminUUID);
        if (watched != null) {
            // An admin's set can become empty and stays in the map; only clearWatches removes the
            // admin's entry.
            return watched.remove(targetUUID);
        }
        return false;
    }

    /** Returns true if adminUUID is watching targetUUID. */
    public boolean isWatching(UUID adminUUID, UUID targetUUID) {
        Set<UUID> watched = watchList.get(adminUUID);
        return watched != null && watched.contains(targetUUID);
    }

    /** Returns the set of players being watched by adminUUID (may be empty). */
    public Set<UUID> getWatchedPlayers(UUID adminUUID) {
        // This returns the live backing set, or an immutable empty set for an unknown admin, so
        // callers must not add to it.
        return watchList.getOrDefault(adminUUID, Collections.emptySet());
    }

    /** Clears all watches for an admin. */
    public void clearWatches(UUID adminUUID) {
        watchList.remove(adminUUID);
    }

    /**
     * Returns all admin UUIDs that are watching the given target player.
     * @param targetUUID the player being watched
     * @return set of admin UUIDs
     */
    public Set<UUID> getWatchers(UUID targetUUID) {
        // This scans every admin, so its cost grows with the number of admins. The result is a new
        // snapshot set that callers can modify.
        Set<UUID> watchers = new HashSet<>();
        for (Map.Entry<UUID, Set<UUID>> entry : watchList.entrySet()) {
            if (entry.getValue().contains(targetUUID)) {
                watchers.add(entry.getKey());
            }
        }
        return watchers;
    }
}
