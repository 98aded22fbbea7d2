// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
