// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.event.proxy;

/** Fired when the proxy shuts down. */
public final class ProxyShutdownEvent {
}
