// Part of the stand-in Paper server: what a player or the console is sent in chat.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

/** Keeps the chat a command sender is sent and tells a listener of each message. */
public abstract class StandInSender implements CommandSender {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<String> chatListener = message -> { };

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        chatListener.accept(message);
    }

    /** Everything sent so far, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        messages.clear();
    }

    public void onChat(Consumer<String> listener) {
        this.chatListener = listener;
    }
}
