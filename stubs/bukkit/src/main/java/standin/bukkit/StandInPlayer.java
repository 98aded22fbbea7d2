// Part of the stand-in Paper server: an online player.
package standin.bukkit;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * A player joined through {@link StandInServer#join}. Clicks, closes and commands run their
 * events on the calling thread.
 */
public final class StandInPlayer extends StandInSender implements Player {
    private record View(HumanEntity getPlayer, Inventory getTopInventory, String getTitle) implements InventoryView {
    }

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InventoryView ownView = new View(this, new StandInInventory(36, "Crafting"), "Crafting");
    private volatile InventoryView openView;
    private volatile Consumer<InventoryView> openListener = view -> { };

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send a message on "
                    + channel + " without registering that outgoing channel");
        }
        server.send(this, channel, message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Closes a view that was open (firing its close event), then opens this one. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Bukkit also fires a cancellable InventoryOpenEvent; this stub fires none, and only the
        // onOpen listener hears of the view.
        closeInventory();
        InventoryView view = new View(this, inventory, ((StandInInventory) inventory).title());
        openView = view;
        openListener.accept(view);
        return view;
    }

    /** The open view, else the player's own inventory, as Bukkit answers. */
    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
            if (openView == view) {
                openView = null;
            }
        }
    }

    /** Clicks a raw slot of the open view; the returned event tells whether a listener cancelled it. */
    public InventoryClickEvent click(int rawSlot) {
        InventoryView view = openView;
        if (view == null) {
            throw new IllegalStateException(name + " has no inventory open");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Tells the listener of each view opened from now on. */
    public void onOpen(Consumer<InventoryView> listener) {
        this.openListener = listener;
    }
}
