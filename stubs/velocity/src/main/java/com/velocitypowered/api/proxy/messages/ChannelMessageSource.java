// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.proxy.messages;

/** Where a plugin message comes from: a player's client or a backend connection. */
public interface ChannelMessageSource {
}
