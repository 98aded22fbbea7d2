// Stand-in for the click-callback provider that the Velocity proxy registers with Adventure.
package standin.velocity;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

/**
 * Turns a callback into a click that runs the proxy command {@code /callback <id>}; the command
 * runs the callback for whoever clicked, as often and as long as its options allow.
 */
public final class CallbackProvider implements ClickCallback.Provider {
    public static final String COMMAND = "callback";

    private record Entry(ClickCallback<Audience> callback, AtomicInteger usesLeft, Instant expiry) {
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<String, Entry> CALLBACKS = new ConcurrentHashMap<>();

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        String id = String.valueOf(NEXT_ID.getAndIncrement());
        CALLBACKS.put(id, new Entry(callback, new AtomicInteger(options.uses()),
                Instant.now().plus(options.lifetime())));
        return ClickEvent.runCommand("/" + COMMAND + " " + id);
    }

    /** Runs the callback with this id for the clicking audience; false when it is unknown or spent. */
    static boolean run(String id, Audience clicker) {
        Entry entry = CALLBACKS.get(id);
        if (entry == null || Instant.now().isAfter(entry.expiry())) {
            return false;
        }
        int left = entry.usesLeft().getAndDecrement();
        if (left == 0) {
            return false;
        }
        if (left == 1) {
            CALLBACKS.values().remove(entry);
        }
        entry.callback().accept(clicker);
        return true;
    }
}
