// Part of the stand-in Velocity proxy: what a player or the console is sent in chat.
package standin.velocity;

import com.velocitypowered.api.command.CommandSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

/** Keeps the chat a command source is sent and tells a listener of each message. */
public abstract class Recipient implements CommandSource {
    private final List<Component> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<Component> chatListener = message -> { };

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        chatListener.accept(message);
    }

    /** Everything sent so far, oldest first. */
    public List<Component> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        messages.clear();
    }

    public void onChat(Consumer<Component> listener) {
        this.chatListener = listener;
    }
}
