// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
    private final String name;

    /**
     * Velocity's also takes an address and rejects null; this accepts any name.
     */
    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
