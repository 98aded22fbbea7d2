// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A plugin message passing the proxy; it is forwarded to its target unless a listener handles it. */
public final class PluginMessageEvent {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data.clone();
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        // A null result is kept here; Velocity rejects it with a NullPointerException.
        this.result = result;
    }

    public static final class ForwardResult {
        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);
        private final boolean forward;

        private ForwardResult(boolean forward) {
            this.forward = forward;
        }

        public boolean isAllowed() {
            return forward;
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
