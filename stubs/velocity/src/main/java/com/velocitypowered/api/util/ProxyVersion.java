// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.util;

public final class ProxyVersion {
    private final String version;

    /**
     * Velocity's takes a name, vendor and version, and rejects null.
     */
    public ProxyVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
